/*
 * Closes dialog 3 on the owner and shows a toast with the unable_to_get_track_info string.
 */
package com.fenvetor.newjersey;

import android.widget.Toast;

final class Radio131557$18 implements Runnable
{
    final Radio131557 owner;

    Radio131557$18(Radio131557 radio)
    {
        owner = radio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
