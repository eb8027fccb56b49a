/*
 * Removes dialog 3 and shows a long toast telling the user that track info could not be retrieved.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class Shoutcastradio_1581525564_1c51608cc5$18 implements Runnable {

    final Shoutcastradio_1581525564_1c51608cc5 this$0;

    Shoutcastradio_1581525564_1c51608cc5$18(Shoutcastradio_1581525564_1c51608cc5 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
