/*
 * Closes dialog 3 and tells the user, through a long toast, that track info could not be fetched.
 */
package com.fenvetor.newjersey;

import android.widget.Toast;

final class Radio131532$18 implements Runnable {
    final Radio131532 radio;
    Radio131532$18(Radio131532 newRadio) {
        this.radio = newRadio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
