/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * activity as context.
 */
package com.fenvetor.newjersey;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {
    final Radio131540 radio;
    UnableToGetTrackInfoTask(Radio131540 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        Toast.makeText(
                radio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
