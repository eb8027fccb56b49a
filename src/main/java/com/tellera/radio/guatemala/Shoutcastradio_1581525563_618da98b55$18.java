/*
 * Removes dialog 3 and tells the user the track info could not be fetched.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class Shoutcastradio_1581525563_618da98b55$18 implements Runnable {
    final Shoutcastradio_1581525563_618da98b55 this$0;

    Shoutcastradio_1581525563_618da98b55$18(final Shoutcastradio_1581525563_618da98b55 radio) {
        this.this$0 = radio;
    }

    @Override
    public void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
