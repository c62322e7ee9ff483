/*
 * Runnable that shows the item's own title and description with every looked-up field blank, after
 * removing dialog 3 and clearing the pending task, then opens dialog 2.
 */
package com.fenvetor.newjersey;

final class Radio131547$17 implements Runnable {
  final Radio131547 activity;
  final AudioItem item;

  Radio131547$17(Radio131547 radio131547, AudioItem audioItem) {
    this.activity = radio131547;
    this.item = audioItem;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.currentTask = null;
    activity.gettingTrackInfo = null;
    activity.trackInfoTitle = this.item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = this.item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
