/*
 * Listener that removes dialog 3 and shows dialog 2 for an AudioItem. The title and description
 * come from the item, and artist, album and year come from the TrackInfo. A null TrackInfo gives
 * empty strings for those three, so the dialog opens either way.
 */
package com.fenvetor.newjersey;

final class TrackInfoCallback
        implements TrackInfoListener {
    final Radio131554 radio;
    final AudioItem item;

    TrackInfoCallback(Radio131554 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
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
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
