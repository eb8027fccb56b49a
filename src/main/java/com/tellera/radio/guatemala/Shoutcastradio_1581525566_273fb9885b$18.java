/*
 * Runnable that closes dialog 3 and shows a toast saying track info could not be retrieved, using
 * the activity as the toast's context.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class Shoutcastradio_1581525566_273fb9885b$18 implements Runnable {

	final Shoutcastradio_1581525566_273fb9885b this$0;

	Shoutcastradio_1581525566_273fb9885b$18(Shoutcastradio_1581525566_273fb9885b mainactivity) {

		super();
		this.this$0 = mainactivity;
	}

	@Override
	public final void run() {

		this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
