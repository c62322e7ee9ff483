/*
 * Callback for one item's stream-info lookup: it shows the response through showTrackInfo and
 * keeps the body in lastBadHtml for error codes -3 or -1.
 */
package com.fenvetor.newjersey;

final class Radio131549$15 implements StreamInfoTask.Callback {
	
	private final Radio131549 owner;
	private final AudioItem item;

	Radio131549$15(Radio131549 radio, AudioItem item) {

		this.owner = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo response) {
		owner.showTrackInfo(item, response);
	}
	
	@Override
	public final void onError(String body, int error) {
		
		if ((error == -3) || (error == -1)) {
			owner.lastBadHtml = body;
		}
	}
}
