package com.fenvetor.newjersey;

/**
 * Callback for {@link StreamInfoTask}. Passes the stream info on to the radio
 * (cf {@link Radio131545#showTrackInfoDialog(AudioItem, StreamInfo)}) and keeps
 * the HTML in {@link Radio131545#lastHtml} for result codes -3 and -1.
 */
final class Radio131545$15 implements StreamInfoTask.Callback {
	Radio131545$15(Radio131545 radio, AudioItem item) {
		this$0 = radio;
		$item = item;
	}
	
	@Override
	public void onStreamInfo(StreamInfo info) {
		this$0.showTrackInfoDialog($item, info);
	}
	
	@Override
	public void onResult(String html, int resultCode) {
		switch (resultCode) {
		// Only result codes -3 and -1 keep the HTML; any other code leaves lastHtml unchanged.
		case -3:
		case -1:
			this$0.lastHtml = html;
			break;
		}
	}
	
	private final Radio131545 this$0;
	private final AudioItem $item;
}
