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
    // A null result shows empty artist, album and year instead of failing. The title and
    // description always come from the audio item.
    activity.removeDialog(3);
    Radio131547.hideTrackInfoProgress(activity);
    activity.trackInfoTitle = this.item.title;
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
    Radio131547.updateTrackInfoText(activity);
    activity.showingTrackInfo = true;
    Radio131547.updateTrackInfoState(activity);
    activity.showDialog(2);
  }
}
