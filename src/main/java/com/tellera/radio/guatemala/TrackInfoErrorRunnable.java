/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final ShoutcastradioPlayer activity;

    TrackInfoErrorRunnable(ShoutcastradioPlayer activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
