/*
 * Fills the radio's track-info fields from a TrackInfo lookup and the item, refreshes the views,
 * then replaces dialog 3 with dialog 2.
 */
package com.fenvetor.newjersey;

final class Radio131548$16 implements TrackInfoListener {
	final Radio131548 radio;
	final AudioItem item;

	Radio131548$16(final Radio131548 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio131548.clearTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year blank, while the dialog still shows the
		// item's title and description.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio131548.updateTrackInfoViews(radio);
		// The flag is set before the dialog is prepared and shown.
		radio.showingTrackInfo = true;
		Radio131548.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}
}
