/*
 * Fills the Radio131551 track-info fields and swaps dialog 3 for dialog 2. Title and description
 * always come from the captured AudioItem. Artist, album and year come from trackInfo, or are
 * empty when it is null, and the Shoutcast field is always cleared.
 */
package com.fenvetor.newjersey;

final class Radio131551$16 implements TrackInfoListener {
    final Radio131551 radio;
    final AudioItem item;

    Radio131551$16(Radio131551 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio131551.access$5200(radio);
        radio.trackInfoTitle = item.title;
        if(trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio131551.access$5000(radio);
        // Set before showDialog(2) is called.
        radio.showingTrackInfo = true;
        Radio131551.access$5400(radio);
        radio.showDialog(2);
    }
}
