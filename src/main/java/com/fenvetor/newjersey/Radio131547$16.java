/*
 * Callback that receives looked-up track info and shows it on the activity. It removes dialog 3,
 * clears the pending task, fills the activity's track-info fields from the result and the item,
 * and then opens dialog 2.
 */
package com.fenvetor.newjersey;

final class Radio131547$16 implements TrackInfoListener {
  final Radio131547 activity;
  final AudioItem item;

  Radio131547$16(Radio131547 radio131547, AudioItem audioItem) {
    this.activity = radio131547;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(3);
    activity.currentTask = null;
    activity.trackInfoTitle = this.item.title;
    // With a null result, artist, album and year are blanked, so no values from a previous track
    // remain.
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = this.item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.gettingTrackInfo = null;
    activity.showDialog(2);
  }
}
