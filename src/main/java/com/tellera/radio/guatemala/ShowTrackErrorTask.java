/*
 * Runnable that closes dialog 3 and shows a toast saying the track information could not be
 * fetched.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class ShowTrackErrorTask
    implements Runnable
{

    ShowTrackErrorTask(Shoutcastradio_1581525566_f44bc75313 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Shoutcastradio_1581525566_f44bc75313 activity;
}
