/*
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.fenvetor.newjersey;

import android.widget.Toast;

/**
   * Callback for no info track retrieved.
   */
final class Radio131536$18 implements Runnable
{
    final Radio131536 radio;
    
    Radio131536$18(
        final Radio131536 radio)
    {
        this.radio = radio;
    }
    
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
