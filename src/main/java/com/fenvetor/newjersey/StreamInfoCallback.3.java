/*
 * Passes a successful stream lookup for an AudioItem to radio.showTrackInfo; on an error, it keeps
 * the html in radio.lastHtml only when the code is -3 or -1 and ignores other codes.
 */
package com.fenvetor.newjersey;

final class StreamInfoCallback implements StreamInfoTask.Callback {

    final Radio131554 radio;
    final AudioItem item;

    StreamInfoCallback(Radio131554 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onStreamError(String html, int code) {
        if (code != -3 && code != -1) {
            return;
        }
        radio.lastHtml = html;
    }
}
