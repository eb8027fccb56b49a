/*
 * Runnable that closes dialog 3 and shows a long toast, with the owner as context, saying the
 * track info could not be fetched.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class TrackInfoFailureToast implements Runnable {
	TrackInfoFailureToast(Shoutcastradio_1581525571_f429fa536d activity) {
		this.owner = activity;
	}

	final Shoutcastradio_1581525571_f429fa536d owner;
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
