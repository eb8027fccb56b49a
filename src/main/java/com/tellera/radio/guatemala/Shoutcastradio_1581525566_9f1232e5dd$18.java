/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the enclosing Shoutcastradio_1581525566_9f1232e5dd as context.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class Shoutcastradio_1581525566_9f1232e5dd$18 implements Runnable {
    final Shoutcastradio_1581525566_9f1232e5dd this$0;
    
    Shoutcastradio_1581525566_9f1232e5dd$18(Shoutcastradio_1581525566_9f1232e5dd shoutcastradio_1581525566_9f1232e5dd) {
        this.this$0 = shoutcastradio_1581525566_9f1232e5dd;
    }
    
    @Override
	public final void run() {
        this.this$0.removeDialog(3);
        // The duration 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
