/*
 * Runnable that closes dialog 3 and tells the user, in a toast, that the track info could not be
 * fetched.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class Shoutcastradio_1581525572_8619f8c557$18 implements Runnable
{
    final Shoutcastradio_1581525572_8619f8c557 outer;

    Shoutcastradio_1581525572_8619f8c557$18(Shoutcastradio_1581525572_8619f8c557 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
