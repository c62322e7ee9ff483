/*
 * Shows dialog 2 for one AudioItem with only its title and description, clearing every other
 * track-info field. Unlike the TrackInfo listener, it prepares the dialog before the fields are
 * set.
 */
package com.fenvetor.newjersey;

final class Radio131544$17 implements Runnable {

	Radio131544$17(Radio131544 radio, AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.dismissRefreshProgress();
		radio.prepareTrackInfoDialog();

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio131544 radio;
	final AudioItem item;

}
