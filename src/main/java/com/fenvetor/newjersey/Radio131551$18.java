/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * since duration 1 is Toast.LENGTH_LONG.
 */
package com.fenvetor.newjersey;

import android.widget.Toast;

final class Radio131551$18 implements Runnable {
    final Radio131551 radio;

    Radio131551$18(Radio131551 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
