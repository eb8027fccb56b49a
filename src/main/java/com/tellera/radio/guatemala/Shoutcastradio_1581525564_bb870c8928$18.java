/*
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class Shoutcastradio_1581525564_bb870c8928$18 implements Runnable {
	final Shoutcastradio_1581525564_bb870c8928 activity;

	Shoutcastradio_1581525564_bb870c8928$18(Shoutcastradio_1581525564_bb870c8928 paramShoutcastradio_1581525564_bb870c8928) {
		this.activity = paramShoutcastradio_1581525564_bb870c8928;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// The text comes from the string resource unable_to_get_track_info.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
