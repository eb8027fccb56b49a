/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Shoutcastradio_1581525566_398c9de5e2 owner;

	TrackInfoErrorRunnable(Shoutcastradio_1581525566_398c9de5e2 activity) {
		this.owner = activity;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
