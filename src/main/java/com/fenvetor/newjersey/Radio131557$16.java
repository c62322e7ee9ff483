/*
 * Fills the owner's track-info fields once a lookup finishes, closing dialog 3, clearing infoTask
 * and pendingTrack, resetting the scroll position to 0 and showing dialog 2.
 */
package com.fenvetor.newjersey;

final class Radio131557$16 implements TrackInfoListener
{
    final Radio131557 owner;
    final AudioItem item;

    Radio131557$16(Radio131557 radio131557, AudioItem audioitem)
    {
        owner = radio131557;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;

        // A null result sets artist, album and year to empty strings, so no values from an earlier
        // track remain.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrack = null;
        owner.showDialog(2);
    }
}
