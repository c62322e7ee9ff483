/*
 * Receives stream callbacks for one audio item on behalf of a Radio131534 instance: stream info is
 * passed, together with that item, to Radio131534.access$3100, and a status message is stored in
 * streamStatusMessage only for codes -1 and -3.
 */
package com.fenvetor.newjersey;

// Referenced classes of package com.fenvetor.newjersey:
//            Radio131534

final class Radio131534$15
    implements StreamInfoTask.Callback
{

    Radio131534$15(Radio131534 radio131534, AudioItem audioitem)
    {
        this$0 = radio131534;
        val$a = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        Radio131534.access$3100(this$0, val$a, streaminfo);
    }

    @Override
    public final void onStatusMessage(String s, int i)
    {
        // Any code other than -1 or -3 is ignored, so streamStatusMessage keeps its previous text.
        switch (i)
        {
        default:
            return;

        case -1: 
        case -3: 
            break;
        }
        this$0.streamStatusMessage = s;
    }

    final AudioItem val$a;
    final Radio131534 this$0;
}
