/*
 * Fills the activity's track-info fields from a lookup result and shows dialog 2 after removing
 * dialog 3.
 */
package com.fenvetor.newjersey;

final class TrackInfoCallback implements TrackInfoListener {
	final Radio131538 radio;
	final AudioItem item;
	TrackInfoCallback(Radio131538 r, AudioItem i) {
		radio = r;
		item = i;
	}
	@Override
	public final void onTrackInfo(TrackInfo track) {
		radio.removeDialog(3);
		Radio131538.clearTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with blank artist, album and year but the item's
		// title and description.
		if (track != null) {
			radio.trackInfoArtist = track.artist;
			radio.trackInfoAlbum = track.album;
			radio.trackInfoYear = track.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio131538.prepareTrackInfo(radio);
		radio.showingTrackInfo = true;
		// The progress indicator is dismissed only after prepareTrackInfo has run.
		Radio131538.dismissTrackInfoProgress(radio);
		radio.showDialog(2);
	}
}
