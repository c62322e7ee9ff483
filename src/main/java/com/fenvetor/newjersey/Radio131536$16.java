/*
 * Receives the track details for one audio item and copies the item's title and description, plus
 * any artist, album and year, onto the radio's track fields before showing dialog 2.
 */
package com.fenvetor.newjersey;

/**
  * Callback for async track info retrieval.
  */
final class Radio131536$16 implements TrackInfoListener
{
  final Radio131536 radio;
  final AudioItem item;
	   
  Radio131536$16(
    final Radio131536 radio,
    final AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo info)
  {
    radio.removeDialog(3);

    // The fields are written between pauseUpdates and resumeUpdates; a null info leaves artist,
    // album and year empty rather than holding earlier values.
    radio.pauseUpdates();

    radio.trackTitle = item.title;
    if (info != null)
    {
        radio.trackArtist = info.artist;
        radio.trackAlbum = info.album;
        radio.trackYear = info.year;
    }
    else
    {
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
    }
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    radio.resumeUpdates();
    radio.showingTrackInfo = true;
    radio.updateDisplay();
    radio.showDialog(2);
  }
}
