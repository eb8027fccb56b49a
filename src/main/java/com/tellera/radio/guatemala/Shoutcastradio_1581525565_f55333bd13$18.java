/*
 * Runnable that closes dialog 3 and reports the failure with a toast.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class Shoutcastradio_1581525565_f55333bd13$18 implements Runnable {
    final Shoutcastradio_1581525565_f55333bd13 owner;

    Shoutcastradio_1581525565_f55333bd13$18(final Shoutcastradio_1581525565_f55333bd13 this$0) {
        this.owner = this$0;
    }

    @Override
    public final void run() {
		this.owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
