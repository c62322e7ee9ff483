/*
 * Once a track lookup answers, it closes dialog 3, fills the owner's track-info fields for one
 * item and shows dialog 2.
 */
package com.fenvetor.newjersey;

final class Radio131549$16 implements TrackInfoListener {
	
	private final Radio131549 owner;
	private final AudioItem item;

	Radio131549$16(Radio131549 radio, AudioItem item) {

		this.owner = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo response) {
		
		owner.removeDialog(3);
		Radio131549.resetTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		if (response != null) {
			owner.trackInfoArtist = response.artist;
			owner.trackInfoAlbum = response.album;
			owner.trackInfoYear = response.year;
		} else {
			// With no response, artist, album and year are blanked rather than left from an
			// earlier item.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio131549.applyTrackInfo(owner);
		owner.showingTrackInfo = true;
		Radio131549.prepareTrackInfoView(owner);
		owner.showDialog(2);
	}
}
