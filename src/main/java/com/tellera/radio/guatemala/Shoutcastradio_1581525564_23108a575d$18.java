/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class Shoutcastradio_1581525564_23108a575d$18 implements Runnable {
	final Shoutcastradio_1581525564_23108a575d activity;
	
	Shoutcastradio_1581525564_23108a575d$18(Shoutcastradio_1581525564_23108a575d activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// No info fields or flags change on this path.
		activity.removeDialog(3);
    	Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
