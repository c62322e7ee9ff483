/*
 * Closes dialog 3 and shows a long toast saying track info could not be got.
 */
package com.fenvetor.newjersey;

import android.widget.Toast;

final class Radio131541$18 implements Runnable {

	Radio131541$18(Radio131541 radio131541_this) {
		this.this$0 = radio131541_this;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
  	
    final Radio131541 this$0;
}
