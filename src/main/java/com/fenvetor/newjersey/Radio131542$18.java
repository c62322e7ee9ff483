/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.fenvetor.newjersey;

import android.widget.Toast;

final class Radio131542$18 implements Runnable {

	private final Radio131542 outer;

	@Override
	public final void run() {

		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Radio131542$18(final Radio131542 outer) {

		this.outer = outer;
	}
}
