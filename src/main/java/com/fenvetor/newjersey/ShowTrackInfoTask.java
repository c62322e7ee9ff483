/*
 * Shows dialog 2 with only the item's title and description. The tag fields are blanked because
 * this path reads no tags, and the timer is restarted.
 */
package com.fenvetor.newjersey;

final class ShowTrackInfoTask implements Runnable {
    final Radio131540 radio;
    final AudioItem audioItem;
    ShowTrackInfoTask(Radio131540 radio, AudioItem ai) {
        this.radio = radio;
        audioItem = ai;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.killTrackInfoTimer();
        radio.startTrackInfoTimer();
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.updateTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
