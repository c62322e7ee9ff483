/*
 * Fills radio's track-info fields from an AudioItem alone, blanking artist, album, year and
 * shoutcast, then removes dialog 3 and shows dialog 2.
 */
package com.fenvetor.newjersey;

final class ShowTrackInfoRunnable
        implements Runnable {
    final Radio131554 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio131554 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.prepareTrackInfoDialog();
        // The fields are set before refreshTrackInfoViews so the views show this item.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
