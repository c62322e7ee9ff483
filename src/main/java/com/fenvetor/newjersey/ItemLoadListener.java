package com.fenvetor.newjersey;

/**
 * Receives the stream information loaded for an AudioItem
 * and hands it on to the Radio131540 activity.
 */
final class ItemLoadListener implements StreamInfoTask.Callback {
    final Radio131540 radio;
    final AudioItem audioItem;
    ItemLoadListener(Radio131540 radio, AudioItem ai) {
        this.radio = radio;
        audioItem = ai;
    }

    @Override
    public final void onStreamInfo(StreamInfo si) {
        radio.showTrackInfo(audioItem, si);
    }

    @Override
    public final void onError(String html, int status) {
        switch (status) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
        }
    }
}
