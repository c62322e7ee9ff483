/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.fenvetor.newjersey;

import android.widget.Toast;

final class Radio131556$18
implements Runnable
{
	final Radio131556 outer;

	Radio131556$18(Radio131556 outer)
	{
		this.outer = outer;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
