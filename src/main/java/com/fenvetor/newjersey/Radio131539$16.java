/*
 * Fills the Radio131539 track-info fields for one AudioItem when track info arrives, then replaces
 * dialog 3 with dialog 2. Title and description come from the item. Artist, album and year come
 * from the TrackInfo, or become empty strings when it is null.
 */
package com.fenvetor.newjersey;

final class Radio131539$16 implements TrackInfoListener {
    final Radio131539 radio;
    final AudioItem item;

    Radio131539$16(Radio131539 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio131539.access$5200(radio);
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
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
        Radio131539.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio131539.access$5400(radio);
        radio.showDialog(2);
    }
}
