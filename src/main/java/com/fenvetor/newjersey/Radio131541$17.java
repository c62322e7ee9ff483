/*
 * Shows dialog 2 for one item without fetched details: closes dialog 3, clears pending-task
 * fields, blanks artist, album, year and shoutcast, and takes title and description from the item.
 */
package com.fenvetor.newjersey;

final class Radio131541$17 implements Runnable {

	final AudioItem item;

	Radio131541$17(Radio131541 radio131541_this, AudioItem item) {
		this.this$0 = radio131541_this;
		this.item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.trackInfoTaskRef = null;
		this$0.gettingTrackInfo = null;
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

    final Radio131541 this$0;
}
