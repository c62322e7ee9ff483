/*
 * A Runnable that removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.fenvetor.newjersey;

import android.widget.Toast;

final class Radio131552$18 implements Runnable {
    final /* synthetic */ Radio131552 this$0;

    Radio131552$18(Radio131552 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
