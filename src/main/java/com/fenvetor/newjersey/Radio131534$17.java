/*
 * Shows track info for one audio item without any lookup result. It follows the same steps as the
 * TrackInfoListener path, but artist, album, year and shoutcast are all blank, and access$5400
 * runs before the fields are filled rather than after.
 */
package com.fenvetor.newjersey;

// Referenced classes of package com.fenvetor.newjersey:
//            Radio131534

final class Radio131534$17
    implements Runnable
{

    Radio131534$17(Radio131534 radio131534, AudioItem audioitem)
    {
        this$0 = radio131534;
        val$a = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio131534.access$5200(this$0);
        Radio131534.access$5400(this$0);
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Radio131534.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final AudioItem val$a;
    final Radio131534 this$0;
}
