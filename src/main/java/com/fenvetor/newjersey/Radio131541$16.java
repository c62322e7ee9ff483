/*
 * Once track info for one item arrives, closes dialog 3, clears the pending-task fields, fills the
 * owner's track-info fields and opens dialog 2.
 */
package com.fenvetor.newjersey;

final class Radio131541$16 implements TrackInfoListener {

	final AudioItem item;
	
	Radio131541$16(Radio131541 radio131541_this, AudioItem item) {
		this.this$0 = radio131541_this;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.trackInfoTaskRef = null;
		this$0.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, while title and description still come from
		// the item.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.gettingTrackInfo = null;
		this$0.showDialog(2);
	}
  	
    final Radio131541 this$0;
}
