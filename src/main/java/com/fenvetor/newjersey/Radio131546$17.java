/*
 * Runnable that shows track info for one item with no lookup data: it removes dialog 3, sets the
 * title and description from the item, empties artist, album, year and shoutcast, marks the info
 * as showing and shows dialog 2.
 */
package com.fenvetor.newjersey;

final class Radio131546$17
    implements Runnable
{

    final Radio131546 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio131546.access$5200(radio);
        Radio131546.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio131546.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio131546$17(Radio131546 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
