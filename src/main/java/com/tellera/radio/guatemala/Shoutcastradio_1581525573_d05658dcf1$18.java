/*
 * Runnable that removes dialog 3 and tells the user, with a toast, that track info could not be
 * obtained.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

    final class Shoutcastradio_1581525573_d05658dcf1$18 implements Runnable {

        final Shoutcastradio_1581525573_d05658dcf1 activity;

        Shoutcastradio_1581525573_d05658dcf1$18(Shoutcastradio_1581525573_d05658dcf1 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            // The duration argument 1 is the value of Toast.LENGTH_LONG.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
        }
    }
