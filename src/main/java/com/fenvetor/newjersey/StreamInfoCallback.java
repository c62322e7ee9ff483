/*
 * Passes StreamInfoTask results to the activity: stream info goes to showTrackInfo for the stored
 * item, while the error HTML is kept in lastBadHtml only for codes -3 and -1.
 */
package com.fenvetor.newjersey;

final class StreamInfoCallback implements StreamInfoTask.Callback {
	final Radio131538 radio;
	final AudioItem item;
	StreamInfoCallback(Radio131538 r, AudioItem i) {
		radio = r;
		item = i;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the response
		if (errorCode != -3 && errorCode != -1)
			return;
		radio.lastBadHtml = html;
	}
}
