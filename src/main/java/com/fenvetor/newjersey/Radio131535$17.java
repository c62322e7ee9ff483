/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and description, clearing
 * artist, album, year and shoutcast.
 */
package com.fenvetor.newjersey;

final class Radio131535$17 implements Runnable {
    final Radio131535 radio;
    final AudioItem item;

    Radio131535$17(Radio131535 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.hideOverlay();
        radio.showMediaControls();
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        // cleanHtml and showDialog(2) run only after every track field has been assigned.
        radio.cleanHtml();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
