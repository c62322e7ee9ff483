package com.fenvetor.newjersey;

import android.widget.Toast;

/**
 * This {@link Runnable} removes the progress dialog and displays a Toast
 * informing the user that the track info could not be retrieved.
 */
final class Radio131545$18 implements Runnable {
	Radio131545$18(Radio131545 radio) {
		this$0 = radio;
	}	
	
	@Override
	public void run() {
		// Only dialog 3 is removed; the track info fields and the lookup task are left unchanged.
		this$0.removeDialog(3);
		
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 
							   Toast.LENGTH_LONG).show();
	}
	
	private final Radio131545 this$0;
}
