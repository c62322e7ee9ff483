/*
 * Once a TrackInfoListener gets the tags, copies the item's title and description plus the artist,
 * album and year into Radio131540. It then restarts the track-info timer and swaps dialog 3 for
 * dialog 2.
 */
package com.fenvetor.newjersey;

final class Radio131540TrackInfoListener implements TrackInfoListener {
    final Radio131540 radio;
    final AudioItem audioItem;
    Radio131540TrackInfoListener(Radio131540 radio, AudioItem ai) {
        this.radio = radio;
        audioItem = ai;
    }
    @Override
    public final void onTrackInfo(TrackInfo ti) {
        radio.removeDialog(3);
        radio.killTrackInfoTimer();
        radio.trackInfoTitle = audioItem.title;
        // A null result means the tags could not be read, so the artist, album and year are
        // blanked.
        if (ti != null) {
            radio.trackInfoArtist = ti.artist;
            radio.trackInfoAlbum = ti.album;
            radio.trackInfoYear = ti.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        // Fields are set first so updateTrackInfo and dialog 2 see the new values.
        radio.updateTrackInfo();
        radio.showingTrackInfo = true;
        radio.startTrackInfoTimer();
        radio.showDialog(2);
    }
}
