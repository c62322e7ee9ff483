/*
 * Listener that forwards fetched track info to the radio screen and stores in lastBadHtml any path
 * reported with code -3 or -1.
 */
package com.fenvetor.newjersey;

final class Radio131532$15 implements TrackInfoTask.Listener {
    final Radio131532 radio;
    final AudioItem item;
    Radio131532$15(
            Radio131532 radio,
            AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        radio.showTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onPathChanged(String pathToUrl, int errorHttpNo) {
        // Only these two codes record the path; any other code leaves lastBadHtml as it was.
        if (errorHttpNo == -3 ||
                errorHttpNo == -1) {
            radio.lastBadHtml = pathToUrl;
        }
    }
}
