/*
 * Fallback that shows dialog 2 with only the item's title and description, blanking artist, album,
 * year and the shoutcast field. It clears the pending task and track the same way the metadata
 * listener's null path does.
 */
package com.fenvetor.newjersey;

final class Radio131543$17 implements Runnable
{
    final Radio131543 this$0;
    final AudioItem val$item;

    Radio131543$17(Radio131543 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.metadataTask = null;
        this$0.pendingTrack = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
