/*
 * Callback that adds a track to Radio131535 from stream info for one AudioItem; on error code -3
 * or -1 it keeps the response text in lastBadHtml.
 */
package com.fenvetor.newjersey;

final class Radio131535$15 implements StreamInfoTask.Callback {
    final Radio131535 radio;
    final AudioItem item;

    Radio131535$15(Radio131535 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.addTrackFromInfo(item, streamInfo);
    }

    @Override
    public final void onError(String response, int errorCode) {
        // Any other error code leaves lastBadHtml unchanged.
        if (errorCode == -3) radio.lastBadHtml = response;
        else if (errorCode == -1) radio.lastBadHtml = response;
    }
}
