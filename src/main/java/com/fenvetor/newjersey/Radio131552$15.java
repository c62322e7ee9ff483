/*
 * A StreamInfoTask callback bound to one AudioItem that hands a result to the activity's
 * showTrackInfo; on error it stores the message in lastBadHtml, but only for events -3 and -1.
 */
package com.fenvetor.newjersey;

final class Radio131552$15 implements StreamInfoTask.Callback {
    final /* synthetic */ Radio131552 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio131552$15(Radio131552 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onError(String message, int event) {
        // Any other event code is dropped without changing any state.
        if (event == -3 || event == -1) {
            this.this$0.lastBadHtml = message;
            return;
        }
        return;
    }
}
