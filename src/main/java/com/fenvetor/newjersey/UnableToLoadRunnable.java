/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on the given
 * activity.
 */
package com.fenvetor.newjersey;

import android.widget.Toast;

final class UnableToLoadRunnable implements Runnable {

	final Radio131553 activity;

	UnableToLoadRunnable(Radio131553 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}

}
