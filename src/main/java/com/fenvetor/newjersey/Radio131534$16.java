/*
 * Fills the Radio131534 track-info fields for one audio item when track info arrives, then removes
 * dialog 3 and shows dialog 2. The title and description always come from the audio item, while
 * artist, album and year come from the result; the shoutcast field is always cleared.
 */
package com.fenvetor.newjersey;

// Referenced classes of package com.fenvetor.newjersey:
//            Radio131534

final class Radio131534$16
    implements TrackInfoListener
{

    Radio131534$16(Radio131534 radio131534, AudioItem audioitem)
    {
        this$0 = radio131534;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Radio131534.access$5200(this$0);
        this$0.trackInfoTitle = val$a.title;
        // A null result sets artist, album and year to empty strings, so values from an earlier
        // item are never shown.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Radio131534.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio131534.access$5400(this$0);
        this$0.showDialog(2);
    }

    final AudioItem val$a;
    final Radio131534 this$0;
}
