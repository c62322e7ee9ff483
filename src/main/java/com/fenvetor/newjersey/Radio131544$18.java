/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.fenvetor.newjersey;

import android.widget.Toast;

final class Radio131544$18 implements Runnable {

	Radio131544$18(Radio131544 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio131544 radio;
}
