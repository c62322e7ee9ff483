/*
 * Callback bound to one Radio131557 and AudioItem: stream info goes to owner.showTrackInfo with
 * that item, while an error only stores badHtml in owner.lastBadHtml when rc is -3 or -1.
 */
package com.fenvetor.newjersey;

final class Radio131557$15 implements StreamInfoTask.Callback
{
    final Radio131557 owner;
    final AudioItem item;

    Radio131557$15(Radio131557 radio131557, AudioItem audioitem)
    {
        owner = radio131557;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        owner.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String badHtml, int rc)
    {
        if (rc == -3 || rc == -1)
        {
            owner.lastBadHtml = badHtml;
        }
    }
}
