/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.fenvetor.newjersey;

import android.widget.Toast;

final class Radio131549$18 implements Runnable {
	
	private final Radio131549 owner;

	Radio131549$18(Radio131549 radio) {

		this.owner = radio;
	}

	@Override
	public final void run() {
		
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
