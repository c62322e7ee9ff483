/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.fenvetor.newjersey;

import android.widget.Toast;

final class Radio131535$18 implements Runnable {
    final Radio131535 radio;

    Radio131535$18(Radio131535 activity) {
        radio = activity;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
