package com.fenvetor.newjersey;

final class Radio131547$15 implements StreamInfoTask.Callback {
  final Radio131547 activity;
  final AudioItem item;

  Radio131547$15(Radio131547 radio131547, AudioItem audioItem) {
    this.activity = radio131547;
    this.item = audioItem;
  }

  @Override
  public final void onError(String url, int code) {
    // Only codes -3 and -1 store the url on the activity. Any other error code is ignored.
    if (code == -3) {
      this.activity.lastBadHtml = url;
    } else if (code == -1) {
      this.activity.lastBadHtml = url;
    }
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo) {
    this.activity.showTrackInfo(this.item, streamInfo);
  }
}
