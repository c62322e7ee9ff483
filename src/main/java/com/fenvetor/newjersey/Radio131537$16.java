/*
 * Listener that removes dialog 3, copies the item's title and description plus any fetched artist
 * and album into the radio's track-info fields, and shows dialog 2.
 */
package com.fenvetor.newjersey;

final class Radio131537$16 implements TrackInfoListener
  {
    final Radio131537 radio;
    final AudioItem item;

    Radio131537$16(Radio131537 radio, AudioItem item)
    {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
      this.radio.removeDialog(3);
      // Drops the reference to the task that delivered this result.
      this.radio.trackInfoTaskRef = null;
      this.radio.trackInfoTitle = this.item.title;
      if (trackInfo != null)
      {
        this.radio.trackInfoArtist = trackInfo.artist;
        this.radio.trackInfoSong = trackInfo.year;
        this.radio.trackInfoAlbum = trackInfo.album;
      }
      else
      {
        // With no track info the dialog still opens, showing only the item's title and
        // description.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoSong = "";
        this.radio.trackInfoAlbum = "";
      }
      this.radio.trackInfoExtra = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.gettingTrackInfo = null;
      this.radio.showDialog(2);
    }
  }
