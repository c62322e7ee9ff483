/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * blanking artist, song, album and extra, the same state as the null branch of the Radio131537$16
 * listener.
 */
package com.fenvetor.newjersey;

final class Radio131537$17
  implements Runnable
{
  final Radio131537 radio;
  final AudioItem item;

  Radio131537$17(Radio131537 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.trackInfoTaskRef = null;
    this.radio.gettingTrackInfo = null;
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoSong = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoExtra = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
