/*
 * Forwards a stream info result for one item to showTrackInfo; error codes -3 and -1 keep the
 * returned HTML in lastBadHtml, and any other code is ignored.
 */
package com.fenvetor.newjersey;

final class StreamInfoCallback implements StreamInfoTask.Callback {

	final Radio131553 activity;
	final AudioItem item;

	StreamInfoCallback(Radio131553 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(final StreamInfo info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String html, final int error) {
		switch (error) {
	      case -3:
	      case -1:
	       activity.lastBadHtml = html;
	       break;
	    }
	}

}
