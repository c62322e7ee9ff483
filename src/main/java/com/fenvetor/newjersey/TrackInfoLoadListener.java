/*
 * Copies a finished TrackInfo lookup into the activity, taking title and description from the
 * item, then stores the fields, starts auto-hide and shows dialog 2 after removing dialog 3.
 */
package com.fenvetor.newjersey;

final class TrackInfoLoadListener implements TrackInfoListener {

	final Radio131553 activity;
	final AudioItem item;

	TrackInfoLoadListener(Radio131553 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		 activity.removeDialog(3);
		 activity.cycleDisplayDescription();
		 activity.trackInfoTitle = item.title;
		 // A null result still shows the dialog, with empty strings rather than null for artist,
		 // album and year.
		 if (info != null) {
		   activity.trackInfoArtist = info.artist;
		   activity.trackInfoAlbum = info.album;
		   activity.trackInfoYear = info.year;
		 } else {
		    activity.trackInfoArtist = "";
		    activity.trackInfoAlbum = "";
		    activity.trackInfoYear = "";
		 }
		 activity.trackInfoShoutcast = "";
		 activity.trackInfoDescription = item.description;
		 activity.StoreTrackInfoToDatabase();
		 activity.showingTrackInfo = true;
		 activity.StartAutoHideTrackInfo();
		 activity.showDialog(2);
	}

}
