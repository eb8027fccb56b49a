/*
 * Runnable that closes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class Shoutcastradio_1581525573_dae287e642$18 implements Runnable {

	final Shoutcastradio_1581525573_dae287e642 this$0;

	Shoutcastradio_1581525573_dae287e642$18(Shoutcastradio_1581525573_dae287e642 shoutcastradio_1581525573_dae287e642) {
		this$0 = shoutcastradio_1581525573_dae287e642;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
