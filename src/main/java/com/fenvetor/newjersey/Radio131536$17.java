/*
 * Fills the radio's track fields from the item alone, leaving artist, album, year and shoutcast
 * empty, then shows dialog 2.
 */
package com.fenvetor.newjersey;

/**
 * Shows the track info dialog without extra track details.
  */
final class Radio131536$17 implements Runnable
{
	final Radio131536 radio;
	final AudioItem item;

	Radio131536$17(
		final Radio131536 radio,
		final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

    @Override
    public final void run()
    {
        radio.removeDialog(3);

        radio.pauseUpdates();
        // The display is refreshed before the fields change, so this refresh uses the fields'
        // earlier values.
        radio.updateDisplay();

        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.resumeUpdates();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
