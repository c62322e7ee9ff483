/*
 * Removes dialog 3, then shows a long toast with the unable_to_get_track_info message.
 */
package com.fenvetor.newjersey;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio131538 radio;

	TrackInfoErrorRunnable(Radio131538 r) {
		radio = r;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
