/*
 * Fills the track-info fields of Radio131544 for one AudioItem from a TrackInfo result, using
 * empty artist, album and year when the result is null. It removes dialog 3 and the refresh
 * progress first, then refreshes the views and shows dialog 2.
 */
package com.fenvetor.newjersey;

final class Radio131544$16 implements TrackInfoListener {

	Radio131544$16(Radio131544 radio, AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		radio.removeDialog(3);
		radio.dismissRefreshProgress();

		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();

		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}

	final Radio131544 radio;
	final AudioItem item;

}
