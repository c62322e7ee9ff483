/*
 * Handles a track-info result for one item: it closes dialog 3 and clears the progress, fills the
 * owner's track fields from the item and from info, then updates the panel and shows dialog 2.
 */
package com.fenvetor.newjersey;

/** TrackInfoListener: updates track info panel for the selected item. */
final class Radio131533$16 implements TrackInfoListener {
    final Radio131533 this$0;
    final AudioItem val$item;

    Radio131533$16(Radio131533 radio131533, AudioItem aAudioItem) {
        super();
        this.this$0 = radio131533;
        this.val$item = aAudioItem;
    }

    /** Called with the track info, or null if there is none. */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoProgress();
        this.this$0.trackInfoTitle = this.val$item.title;

        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.updateTrackInfoPanel();
        this.this$0.showDialog(2);
    }
}
