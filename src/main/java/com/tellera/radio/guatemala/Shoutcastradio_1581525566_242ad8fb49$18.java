/*
 * Runnable for the failure path: it removes dialog 3 and tells the user that track info could not
 * be obtained.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class Shoutcastradio_1581525566_242ad8fb49$18
    implements Runnable
{

    final Shoutcastradio_1581525566_242ad8fb49 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Shoutcastradio_1581525566_242ad8fb49$18(Shoutcastradio_1581525566_242ad8fb49 activity)
    {
        this$0 = activity;
    }
}
