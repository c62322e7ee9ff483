package com.fenvetor.newjersey;

/**
 * Anonymous inner class: handles the track listener and shows the track info
 * dialog once the track info has been retrieved.
 */
final class Radio131556$16
implements TrackInfoListener
{
	final Radio131556 outer;
	final AudioItem item;

	Radio131556$16(Radio131556 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	/**
	 * A null trackInfo blanks artist, album and year so values from an earlier track never show.
	 * The fields are set before updateTrackInfoViews so the dialog displays them.
	 */
	@Override
	public void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.stopRefreshProgress();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}
}
