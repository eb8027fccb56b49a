/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, using the
 * activity as the toast's context.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Shoutcastradio_1581525572_9c7f1c50af activity;
	
	UnableToGetTrackInfoRunnable(Shoutcastradio_1581525572_9c7f1c50af activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
