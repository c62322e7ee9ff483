/*
 * Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info message;
 * duration 1 is Toast.LENGTH_LONG.
 */
package com.fenvetor.newjersey;

import android.widget.Toast;

final class Radio131546$18
    implements Runnable
{

    final Radio131546 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    Radio131546$18(Radio131546 radio1)
    {
        radio = radio1;
    }
}
