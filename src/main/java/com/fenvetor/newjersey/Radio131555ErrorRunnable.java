/*
 * When run, removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.fenvetor.newjersey;

import android.widget.Toast;

final class Radio131555ErrorRunnable implements Runnable
{
	final Radio131555 owner;

	Radio131555ErrorRunnable( Radio131555 radio )
	{
		this.owner = radio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog( 3 );
		Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}

}
