/*
 * A Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class TrackInfoErrorRunnable
        implements Runnable {

    final Shoutcastradio_1581525572_ca5b469888 activity;

    TrackInfoErrorRunnable(Shoutcastradio_1581525572_ca5b469888 activity) {

        this.activity = activity;
    }

    @Override
    public final void run() {

        activity.removeDialog(3);
        Toast.makeText(activity,R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
