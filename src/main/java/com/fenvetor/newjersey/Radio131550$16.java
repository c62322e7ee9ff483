/*
 * Listener that fills the outer Radio131550's track-info fields from a TrackInfo result for one
 * AudioItem, then removes dialog 3 and shows dialog 2.
 */
package com.fenvetor.newjersey;

final class Radio131550$16
    implements TrackInfoListener
{
  
  Radio131550$16(Radio131550 radio131550, AudioItem audioitem)
  {
    outer = radio131550;
    item = audioitem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    outer.removeDialog(3);
    outer.currentTask = null;
    outer.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year left empty.
    if(trackinfo != null)
    {
      outer.trackInfoArtist = trackinfo.artist;
      outer.trackInfoAlbum = trackinfo.album;
      outer.trackInfoYear = trackinfo.year;
    } else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    // pendingItem is cleared along with currentTask so the lookup is seen as finished before the
    // dialog opens.
    outer.pendingItem = null;
    outer.showDialog(2);
  }
  
  final Radio131550 outer;
  final AudioItem item;
}
