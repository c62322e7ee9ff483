/*
 * Runnable that fills the Radio131551 track-info fields from the captured AudioItem alone,
 * clearing artist, album, year and Shoutcast, then removes dialog 3 and shows dialog 2. Unlike
 * Radio131551$16, it calls access$5400 before the fields are set.
 */
package com.fenvetor.newjersey;

final class Radio131551$17 implements Runnable {
    final Radio131551 radio;
    final AudioItem item;

    Radio131551$17(Radio131551 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio131551.access$5200(radio);
        Radio131551.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio131551.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
