/*
 * Removes dialog 3 from the activity and shows a long toast with the unable_to_get_track_info
 * string, for use when track info cannot be fetched.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
    final Shoutcastradio_1581525566_78a0464909 outer;

    TrackInfoErrorNotifier(Shoutcastradio_1581525566_78a0464909 activity) {
        super();
        outer = activity;
    }

    @Override
    public final void run() {
    	outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
