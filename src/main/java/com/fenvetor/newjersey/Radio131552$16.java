/*
 * A listener that fills the activity's track-info fields for one AudioItem, removes dialog 3 and
 * shows dialog 2.
 */
package com.fenvetor.newjersey;

final class Radio131552$16 implements TrackInfoListener {
    final /* synthetic */ Radio131552 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio131552$16(Radio131552 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null trackInfo leaves artist, album and year blank; the title and description always
        // come from the item, and shoutcast is always emptied.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
            this.this$0.trackInfoShoutcast = "";
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
            this.this$0.trackInfoShoutcast = "";
        }
        this.this$0.trackInfoDescription = this.val$item.description;
        // Every field is set before applyTrackInfo and the refresh, and showingTrackInfo is set
        // before the dialog opens.
        this.this$0.applyTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshTrackInfoUi();
        this.this$0.showDialog(2);
    }
}
