/*
 * When metadata for an item arrives, clears the pending task and track, fills the activity's
 * track-info fields from the item and the metadata, and swaps dialog 3 for dialog 2.
 */
package com.fenvetor.newjersey;

final class Radio131543$16 implements TrackInfoListener
{
    final Radio131543 this$0;
    final AudioItem val$item;

    Radio131543$16(Radio131543 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        this$0.metadataTask = null;
        this$0.trackInfoTitle = val$item.title;
        // With no metadata, artist, album and year are blanked so the dialog shows only the item's
        // title and description.
        if (trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrack = null;
        this$0.showDialog(2);
    }
}
