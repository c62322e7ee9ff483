/*
 * Shows dialog 2 for one AudioItem with only its title and description. Artist, album, year and
 * Shoutcast are blanked, and here prepareTrackInfoDialog runs before the fields are filled.
 */
package com.fenvetor.newjersey;

final class Radio131542$17 implements Runnable {

	private final Radio131542 outer;
	private final AudioItem item;

	@Override
	public final void run() {

		outer.removeDialog(3);
		outer.stopRefreshProgress();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	Radio131542$17(final Radio131542 outer, final AudioItem item) {

		this.outer = outer;
		this.item = item;
	}
}
