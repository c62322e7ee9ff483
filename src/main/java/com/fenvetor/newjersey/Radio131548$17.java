/*
 * Shows the track-info dialog with only the item's title and description, leaving every other
 * field blank, after removing dialog 3.
 */
package com.fenvetor.newjersey;

final class Radio131548$17 implements Runnable {
	final Radio131548 radio;
	final AudioItem item;

	Radio131548$17(final Radio131548 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio131548.clearTrackInfo(radio);
		// The dialog is prepared here before the fields are filled, and the views are refreshed
		// afterwards.
		Radio131548.prepareTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio131548.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
