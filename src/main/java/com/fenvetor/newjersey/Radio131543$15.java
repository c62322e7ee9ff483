/*
 * Handles the outcome of a stream-info lookup for one item: success shows the item's track info on
 * the activity, reasons -3 and -1 record the failing URL in lastFailedUrl, and any other reason is
 * ignored.
 */
package com.fenvetor.newjersey;

final class Radio131543$15 implements StreamInfoTask.Callback
{
    final Radio131543 this$0;
    final AudioItem val$item;

    Radio131543$15(Radio131543 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        this$0.showTrackInfo(val$item, streamInfo);
    }

    @Override
    public final void onError(String url, int reason)
    {
        switch (reason)
        {
        default:
            break;
        case -3:
        case -1:
            this$0.lastFailedUrl = url;
            break;
        }
    }
}
