/*
 * Fills the activity's track-info fields from the item's title and description alone, blanking
 * artist, album, year and shoutcast. It then prepares them and shows dialog 2 once dialog 3 is
 * removed.
 */
package com.fenvetor.newjersey;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio131538 radio;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio131538 r, AudioItem i) {
		radio = r;
		item = i;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio131538.clearTrackInfo(radio);
		Radio131538.dismissTrackInfoProgress(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio131538.prepareTrackInfo(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
