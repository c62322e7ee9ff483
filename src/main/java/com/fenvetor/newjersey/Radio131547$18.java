/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.fenvetor.newjersey;

import android.widget.Toast;

final class Radio131547$18 implements Runnable {
  final Radio131547 activity;

  Radio131547$18(Radio131547 radio131547) {
    this.activity = radio131547;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
