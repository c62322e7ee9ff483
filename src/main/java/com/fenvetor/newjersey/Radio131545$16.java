package com.fenvetor.newjersey;

/**
 * Listener for the track info lookup. Fills the radio's track info fields
 * from the result, or with empty values if there is none, and shows the
 * track info dialog.
 */
final class Radio131545$16 implements TrackInfoListener {
	Radio131545$16(Radio131545 radio, AudioItem item) {
		this$0 = radio;
		$item = item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed and the progress dialog stopped before the fields are filled and
		// dialog 2 is shown.
		this$0.removeDialog(3);
		
		// take track info
		this$0.stopProgressDialog();
		this$0.trackInfoTitle = $item.title;
		
		if (info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		} 
		else {
			// Without info, the fields are set to empty strings so that no values from an earlier
			// track remain.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
	
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = $item.description;
	
		// show the info dialog
		this$0.formatTrackInfo();
		// The flag is set and the task released before dialog 2 is shown.
		this$0.showingTrackInfo = true;
		this$0.releaseTrackInfoTask();
		this$0.showDialog(2);
	}
	
	private final Radio131545 this$0;
	private final AudioItem $item;
}
