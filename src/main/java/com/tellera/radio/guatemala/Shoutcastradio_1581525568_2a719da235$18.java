/*
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class Shoutcastradio_1581525568_2a719da235$18 implements Runnable {

	final Shoutcastradio_1581525568_2a719da235 this$0;

	Shoutcastradio_1581525568_2a719da235$18(Shoutcastradio_1581525568_2a719da235 shoutcastradiofree) {
		this$0 = shoutcastradiofree;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
