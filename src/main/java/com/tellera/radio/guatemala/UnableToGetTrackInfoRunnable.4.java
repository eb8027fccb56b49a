package com.tellera.radio.guatemala;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast reporting that track info could not be fetched.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
    UnableToGetTrackInfoRunnable(Shoutcastradio_1581525572_b297a6ca50 shoutcastradio_1581525572_b297a6ca50) {
        this.outer= shoutcastradio_1581525572_b297a6ca50;
    }

    @Override
    public final void run() {
         // 关闭对话框
        outer.removeDialog(3);
        // The outer activity is the Context for the toast.
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
    final Shoutcastradio_1581525572_b297a6ca50 outer;
}
