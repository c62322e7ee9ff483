/*
 * Binds a track-info listener to one owner and AudioItem. When info arrives it removes dialog 3,
 * fills the owner's track-info fields, refreshes the view and shows dialog 2.
 */
package com.fenvetor.newjersey;

final class Radio131555TrackInfoListener implements TrackInfoListener
{
	final Radio131555 owner;
	final AudioItem item;

	Radio131555TrackInfoListener( Radio131555 radio, AudioItem audioItem )
	{
		this.owner = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo( TrackInfo info )
	{
		owner.removeDialog( 3 );
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;

		// A null info still opens the dialog, with artist, album and year blank. Title and
		// description always come from the item.
		if ( info != null )
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.refreshTrackInfoView();
		owner.showingTrackInfo = true;
		owner.resetTrackInfoState();
		owner.showDialog( 2 );
	}

}
