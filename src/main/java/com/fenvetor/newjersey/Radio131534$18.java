/*
 * Removes dialog 3 from the Radio131534 instance and shows a toast saying track info could not be
 * fetched.
 */
package com.fenvetor.newjersey;

import android.widget.Toast;

// Referenced classes of package com.fenvetor.newjersey:
//            Radio131534

final class Radio131534$18
    implements Runnable
{

    Radio131534$18(Radio131534 radio131534)
    {
        this$0 = radio131534;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio131534 this$0;
}
