/*
 * Receives a stream-info lookup for an item and shows the result on the radio screen, keeping the
 * raw HTML from some failures.
 */
package com.fenvetor.newjersey;

final class Radio131548$15 implements StreamInfoTask.Callback {
	final Radio131548 radio;
	final AudioItem item;

	Radio131548$15(final Radio131548 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(final String html, final int statusCode) {
		// Only status codes -3 and -1 store the HTML in lastBadHtml; any other error is dropped.
		switch (statusCode) {
			case -3:
			case -1:
				radio.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
