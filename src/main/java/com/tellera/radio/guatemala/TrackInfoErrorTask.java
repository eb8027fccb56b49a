/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Shoutcastradio_1581525571_b64ec7e66f activity;

	TrackInfoErrorTask( Shoutcastradio_1581525571_b64ec7e66f activity ) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
