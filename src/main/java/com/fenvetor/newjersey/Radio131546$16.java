/*
 * Track-info listener for one item that removes dialog 3, fills the radio's track-info fields and
 * then shows dialog 2. Title and description come from the item, while artist, album and year come
 * from the TrackInfo, or are set to empty strings when it is null.
 */
package com.fenvetor.newjersey;

final class Radio131546$16
    implements TrackInfoListener
{

    final Radio131546 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio131546.access$5200(radio);
        radio.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio131546.access$5000(radio);
        // The flag is set before showDialog(2), and the shoutcast field is always cleared on this
        // path.
        radio.showingTrackInfo = true;
        Radio131546.access$5400(radio);
        radio.showDialog(2);
    }

    Radio131546$16(Radio131546 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
