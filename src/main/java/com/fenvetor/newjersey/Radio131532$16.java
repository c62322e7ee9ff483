/*
 * Once track info arrives, closes dialog 3, fills the radio's track-info fields from the item and
 * the info, refreshes the views and opens dialog 2.
 */
package com.fenvetor.newjersey;

final class Radio131532$16 implements TrackInfoListener {
    final Radio131532 radio;
    final AudioItem item;
    Radio131532$16(
            Radio131532 newRadio,
            AudioItem newItem) {
        this.radio = newRadio;
        this.item = newItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        radio.removeDialog(3);
        Radio131532.resetTrackInfo(radio);
        radio.trackInfoTitle = this.item.title;
        // With null info, artist, album and year are blanked, so no value from an earlier track
        // remains.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        Radio131532.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio131532.prepareTrackInfo(radio);
        radio.showDialog(2);
    }
}
