/*
 * Passes a StreamInfoTask result for one AudioItem back to Radio131539. Ready stream info goes
 * with the item to Radio131539.access$3100, and an error text is kept in lastHtml only for status
 * -3 or -1.
 */
package com.fenvetor.newjersey;

final class Radio131539$15 implements StreamInfoTask.Callback {
    final Radio131539 radio;
    final AudioItem item;

    Radio131539$15(Radio131539 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onPlaylistReady(StreamInfo streamInfo) {
        Radio131539.access$3100(radio, item, streamInfo);
    }

    @Override
    public final void onPlaylistError(String error, int httpStatus) {
        if (httpStatus != -3 && httpStatus != -1) {
            return;
        }
        radio.lastHtml = error;
    }
}
