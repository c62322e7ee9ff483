/*
 * Runnable that closes dialog 3, stops the refresh progress and opens dialog 2 with only the
 * item's title and description, clearing artist, album, year and shoutcast and resetting the
 * scroll.
 */
package com.fenvetor.newjersey;

final class Radio131556$17
implements Runnable
{
	final Radio131556 outer;
	final AudioItem item;

	Radio131556$17(Radio131556 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.stopRefreshProgress();
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
