package com.tellera.radio.guatemala;

import android.widget.Toast;

/** Class to display "Unable to get track info" toast */
final class TrackInfoFailedRunnable implements Runnable {
	final ShoutcastradioActivity activity;
	TrackInfoFailedRunnable(final ShoutcastradioActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void run() {
		// Dialog 3 is closed before the toast shows, so it does not stay open.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
