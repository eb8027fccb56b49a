package com.tellera.radio.guatemala;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 and shows a long toast. The outer instance is passed as the Toast
 * context, so it must be a Context.
 */
final class Shoutcastradio_1581525573_3c388882ae$18 implements Runnable {

    /** The outer class instance. */
    final Shoutcastradio_1581525573_3c388882ae this$0;

    /**
     * Removes dialog 3 and tells the user that the track info could not be fetched.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * Create a new anonymous runnable instance.
     * 
     * @param audioservice
     *            The outer class instance
     */
    Shoutcastradio_1581525573_3c388882ae$18(Shoutcastradio_1581525573_3c388882ae audioservice) {
        this$0 = audioservice;
    }
}
