/*
 * Passes stream info for the captured AudioItem to Radio131551.access$3100. On error, only codes
 * -3 and -1 record the HTML in radio.lastBadHtml; other codes are ignored.
 */
package com.fenvetor.newjersey;

final class Radio131551$15 implements StreamInfoTask.Callback {
    final Radio131551 radio;
    final AudioItem item;

    Radio131551$15(Radio131551 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        Radio131551.access$3100(radio, item, info);
    }

    @Override
    public final void onError(String html, int code) {
        if(code == -3 || code == -1) {
            radio.lastBadHtml = html;
        }

    }
}
