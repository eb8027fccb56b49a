/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string, without touching
 * any of the outer object's info fields.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class Shoutcastradio_1581525566_658be4883d$18 implements Runnable {
	final Shoutcastradio_1581525566_658be4883d outer;

	Shoutcastradio_1581525566_658be4883d$18(Shoutcastradio_1581525566_658be4883d outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
