/*
 * Passes stream-info results for one item back to the Radio131533 instance: on success it shows
 * that item's track info, and on error codes -3 or -1 it stores the message in lastBadHtml; other
 * codes are ignored.
 */
package com.fenvetor.newjersey;

/** Callback receiving the stream info for one item. */
final class Radio131533$15 implements StreamInfoTask.Callback {
    final Radio131533 this$0;
    final AudioItem val$item;

    Radio131533$15(Radio131533 radio131533, AudioItem aAudioItem) {
        super();
        this.this$0 = radio131533;
        this.val$item = aAudioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        this.this$0.showTrackInfo(this.val$item, info);
    }

    @Override
    public final void onError(String message, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = message;
        }
    }
}
