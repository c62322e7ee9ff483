/*
 * Stream-info callback for one item: success passes the info and item to the owner's
 * showTrackInfo, and error codes -3 and -1 store the HTML in lastBadHtml while other codes are
 * ignored.
 */
package com.fenvetor.newjersey;

final class Radio131541$15 implements StreamInfoTask.Callback {

	final AudioItem item;
	
	Radio131541$15(Radio131541 radio131541_this, AudioItem item) {
		this.this$0 = radio131541_this;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		this$0.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
			case -3:
			case -1:
				this$0.lastBadHtml = html;
				return;
		}
	}
  	
    final Radio131541 this$0;
}
