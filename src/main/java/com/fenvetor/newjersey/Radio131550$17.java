/*
 * Runnable that shows the track-info dialog for one AudioItem using only the item's own title and
 * description, with every looked-up field left empty.
 */
package com.fenvetor.newjersey;

final class Radio131550$17
    implements Runnable
{
  
  Radio131550$17(Radio131550 radio131550, AudioItem audioitem)
  {
    outer = radio131550;
    item = audioitem;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // currentTask and pendingItem are cleared first, marking the lookup as finished before dialog
    // 2 is shown.
    outer.currentTask = null;
    outer.pendingItem = null;
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
  
  final Radio131550 outer;
  final AudioItem item;
}
