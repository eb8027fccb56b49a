/*
 * Removes dialog 3 from the player and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Shoutcastradio_Player outer;

	UnableToGetTrackInfoRunnable(Shoutcastradio_Player outer) {
		this.outer = outer;
	}

	@Override public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
