/*
 * Handles track info for one AudioItem. It closes dialog 3 and the refresh progress, then fills
 * the outer track-info fields, using blank artist, album and year when info is null and a blank
 * Shoutcast field in every case. Finally it refreshes the views, prepares the dialog and shows
 * dialog 2.
 */
package com.fenvetor.newjersey;

final class Radio131542$16 implements TrackInfoListener {

	private final Radio131542 outer;
	private final AudioItem item;

	@Override
	public final void onTrackInfo(final TrackInfo info) {

		outer.removeDialog(3);
		outer.stopRefreshProgress();
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}

	Radio131542$16(final Radio131542 outer, final AudioItem item) {

		this.outer = outer;
		this.item = item;
	}
}
