/*
 * Closes dialog 3 and shows dialog 2 with only the item's title and description, blanking the
 * other track-info fields.
 */
package com.fenvetor.newjersey;

final class Radio131549$17 implements Runnable {
	
	private final Radio131549 owner;
	private final AudioItem item;

	Radio131549$17(Radio131549 radio, AudioItem item) {

		this.owner = radio;
		this.item = item;
	}

	@Override
	public final void run() {

    	owner.removeDialog(3);
		Radio131549.resetTrackInfo(owner);
        // Here the view is prepared before the fields are filled, the reverse of the order used
        // when a lookup answers.
        Radio131549.prepareTrackInfoView(owner);
		owner.trackInfoTitle = item.title;
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
	    owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = item.description;
		Radio131549.applyTrackInfo(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
