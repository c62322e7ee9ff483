/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.fenvetor.newjersey;

import android.widget.Toast;

final class Radio131543$18 implements Runnable
{
    final Radio131543 this$0;

    Radio131543$18(Radio131543 activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
