/*
 * Stream-info callback bound to one Radio131546 and AudioItem: a result is passed with both to
 * Radio131546.access$3100, while an error coded -1 or -3 stores its message in radio.lastBad7Html
 * and other codes are ignored.
 */
package com.fenvetor.newjersey;

final class Radio131546$15
    implements StreamInfoTask.Callback
{

    final Radio131546 radio;
    final AudioItem item;

    @Override
    public final void onTrackError(String s, int i)
    {
        if (i == -1 || i == -3)
        {
            radio.lastBad7Html = s;
        }
    }

    @Override
    public final void onTrackResult(StreamInfo streaminfo)
    {
        Radio131546.access$3100(radio, item, streaminfo);
    }

    Radio131546$15(Radio131546 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
