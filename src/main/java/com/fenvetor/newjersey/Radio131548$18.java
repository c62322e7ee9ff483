/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.fenvetor.newjersey;

import android.widget.Toast;

final class Radio131548$18 implements Runnable {
	final Radio131548 radio;

	Radio131548$18(final Radio131548 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
