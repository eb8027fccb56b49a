/*
 * Runnable that removes dialog 3 and shows a long toast reporting that track info could not be
 * obtained.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class Shoutcastradio_1581525570_5ff9fe582f$18 implements Runnable {
	@Override
	public final void run() {
		// remove dialog
		outer.removeDialog(3);

		// The outer object serves as the toast's Context.
		Toast.makeText(outer,
				R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}

	final Shoutcastradio_1581525570_5ff9fe582f outer;

	Shoutcastradio_1581525570_5ff9fe582f$18(Shoutcastradio_1581525570_5ff9fe582f activity) {
		super();
		this.outer = activity;
	}
}
