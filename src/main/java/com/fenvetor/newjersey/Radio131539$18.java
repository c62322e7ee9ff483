/*
 * Removes dialog 3 from Radio131539 and shows the unable_to_get_track_info message as a long
 * Toast, since 1 is Toast.LENGTH_LONG.
 */
package com.fenvetor.newjersey;

import android.widget.Toast;

final class Radio131539$18 implements Runnable
{
  final Radio131539 radio;

  Radio131539$18(Radio131539 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
