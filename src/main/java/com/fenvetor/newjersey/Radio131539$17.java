/*
 * Shows the track-info dialog for one AudioItem without looked-up details: title and description
 * come from the item, and the other fields are blanked. Unlike the TrackInfo listener, it calls
 * access$5400 before the fields are filled.
 */
package com.fenvetor.newjersey;

final class Radio131539$17 implements Runnable {
    final Radio131539 radio;
    final AudioItem item;

    Radio131539$17(Radio131539 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio131539.access$5200(radio);
        Radio131539.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio131539.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
