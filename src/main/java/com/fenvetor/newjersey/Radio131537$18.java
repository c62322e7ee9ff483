/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.fenvetor.newjersey;

import android.widget.Toast;

final class Radio131537$18
  implements Runnable
{
  final Radio131537 radio;

  Radio131537$18(Radio131537 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
