/*
 * Fills the activity's track-info fields from the item alone, leaving artist, album, year and
 * shoutcast empty, stores them, starts the auto-hide timer, and swaps dialog 3 for dialog 2.
 */
package com.fenvetor.newjersey;

final class ShowTrackInfoRunnable implements Runnable {

	final Radio131553 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio131553 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.cycleDisplayDescription();
		activity.StartAutoHideTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.StoreTrackInfoToDatabase();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
