/*
 * When run, it removes dialog 3 on the outer object and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

	final Shoutcastradio_1581525568_934e87edc8 outer;
	
	UnableToGetTrackInfoRunnable(Shoutcastradio_1581525568_934e87edc8 tuner) {
		outer = tuner;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
