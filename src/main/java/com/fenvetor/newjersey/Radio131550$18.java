/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.fenvetor.newjersey;

import android.widget.Toast;

final class Radio131550$18
    implements Runnable
{
  
  Radio131550$18(Radio131550 radio131550)
  {
    outer = radio131550;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // A duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
  
  final Radio131550 outer;
}
