/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast on the outer
 * instance.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class Shoutcastradio_1581525571_c19edd98cc$18 implements Runnable {

    Shoutcastradio_1581525571_c19edd98cc$18(Shoutcastradio_1581525571_c19edd98cc radiodroid) {
        this.outer = radiodroid;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Shoutcastradio_1581525571_c19edd98cc outer;
}
