/*
 * Shows dialog 2 for the item with only its title and description, leaving artist, album, year and
 * shoutcast empty, after closing dialog 3 and clearing infoTask and pendingTrack.
 */
package com.fenvetor.newjersey;

final class Radio131557$17 implements Runnable
{
    final Radio131557 owner;
    final AudioItem item;

    Radio131557$17(Radio131557 radio131557, AudioItem audioitem)
    {
        owner = radio131557;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingTrack = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
