package com.fenvetor.newjersey;

/**
 * Shows the track info dialog with only the item's title and description;
 * all other track info fields are left empty.
 */
final class Radio131545$17 implements Runnable {
	Radio131545$17(Radio131545 radio, AudioItem item) {
		this$0 = radio;
		$item = item;
	}
	
	@Override
	public void run() {
		this$0.removeDialog(3);
		
		this$0.stopProgressDialog();
		// The task is released before dialog 2 is shown.
		this$0.releaseTrackInfoTask();
		
		// take track info 
		this$0.trackInfoTitle = $item.title;
		// These fields are cleared so that no values from an earlier track show in the dialog.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = $item.description;
			
		// show the info dialog
		this$0.formatTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
	
	private final Radio131545 this$0;
	private final AudioItem $item;
}
