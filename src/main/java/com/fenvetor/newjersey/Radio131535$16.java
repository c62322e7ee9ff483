/*
 * Listener that fills Radio131535's track fields from a TrackInfo result for one AudioItem,
 * removes dialog 3 and the overlay, and then shows the media controls and dialog 2.
 */
package com.fenvetor.newjersey;

final class Radio131535$16 implements TrackInfoListener {
    final Radio131535 radio;
    final AudioItem item;

    Radio131535$16(Radio131535 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.hideOverlay();
        radio.trackTitle = item.title;
        // When no info arrives, artist, album and year are set to empty strings, so values from
        // the previous track do not carry over.
        if (trackInfo != null) {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackYear = trackInfo.year;
        }
        else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        // cleanHtml runs only after every track field has been set.
        radio.cleanHtml();
        radio.showingTrackInfo = true;
        radio.showMediaControls();
        radio.showDialog(2);
    }
}
