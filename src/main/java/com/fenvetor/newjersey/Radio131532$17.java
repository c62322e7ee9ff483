/*
 * Shows the track-info dialog without fetched data: only the item's title and description are
 * filled, and every other field is blank.
 */
package com.fenvetor.newjersey;

final class Radio131532$17 implements Runnable {
    final Radio131532 radio;
    final AudioItem item;
    Radio131532$17(
            Radio131532 newRadio,
            AudioItem newItem) {
        this.radio = newRadio;
        this.item = newItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio131532.resetTrackInfo(radio);
        // Unlike the info listener, prepareTrackInfo runs here before the fields are set.
        Radio131532.prepareTrackInfo(radio);
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        Radio131532.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
