/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.fenvetor.newjersey;

import android.widget.Toast;

final class Radio131533$18 implements Runnable {
    final Radio131533 this$0;

    Radio131533$18(Radio131533 radio131533) {
        super();
        this.this$0 = radio131533;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
