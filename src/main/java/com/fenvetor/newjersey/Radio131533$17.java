/*
 * Shows an item without track details: it closes dialog 3, clears the progress, sets title and
 * description from the item, empties the other fields and shows dialog 2.
 */
package com.fenvetor.newjersey;

/** Closes the progress dialog and shows the item's info without track details. */
final class Radio131533$17 implements Runnable {
    final Radio131533 this$0;
    final AudioItem val$item;

    Radio131533$17(Radio131533 radio131533, AudioItem aAudioItem) {
        super();
        this.this$0 = radio131533;
        this.val$item = aAudioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoProgress();
        // Unlike Radio131533$16, the panel here is updated before the fields are reset.
        this.this$0.updateTrackInfoPanel();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
