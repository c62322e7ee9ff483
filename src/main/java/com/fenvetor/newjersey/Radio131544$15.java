/*
 * Takes the stream-info result for one AudioItem to the Radio131544 activity, which shows the
 * track info on success; for error codes -3 and -1 it keeps the returned HTML in lastBadHtml.
 */
package com.fenvetor.newjersey;

final class Radio131544$15 implements StreamInfoTask.Callback {

    Radio131544$15(Radio131544 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onStreamError(String html, int errorCode)
    {
        if (errorCode == -3 || errorCode == -1)
            radio.lastBadHtml = html;
    }

    @Override
    public final void onStreamInfo(StreamInfo info)
    {
        radio.showTrackInfo(item, info);
    }

    final Radio131544 radio;
    final AudioItem item;

}
