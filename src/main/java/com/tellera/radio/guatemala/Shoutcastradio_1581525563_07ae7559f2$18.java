/*
 * Runnable that dismisses dialog 3 on the owner and shows a long toast with the
 * unable_to_get_track_info message, using the owner as the Context.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class Shoutcastradio_1581525563_07ae7559f2$18 implements Runnable {
	Shoutcastradio_1581525563_07ae7559f2$18(Shoutcastradio_1581525563_07ae7559f2 outer) {
		this.owner = outer;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, 
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	final Shoutcastradio_1581525563_07ae7559f2 owner;
}
