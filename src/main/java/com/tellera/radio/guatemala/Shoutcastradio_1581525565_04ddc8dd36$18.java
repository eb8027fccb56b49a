/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string; it needs no
 * item, only outer, which also serves as the toast's context.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class Shoutcastradio_1581525565_04ddc8dd36$18 implements Runnable {

			Shoutcastradio_1581525565_04ddc8dd36$18(Shoutcastradio_1581525565_04ddc8dd36 outer) {
        this.outer = outer;
    }

	final Shoutcastradio_1581525565_04ddc8dd36
		outer;

	@Override
	public final void run() {
        outer.removeDialog(3);
    	// replace the loading dialog with an error toast
    	Toast.makeText(outer,
    			R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
