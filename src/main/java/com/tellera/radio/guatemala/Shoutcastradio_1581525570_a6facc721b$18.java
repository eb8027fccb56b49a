/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class Shoutcastradio_1581525570_a6facc721b$18
		implements
			Runnable
{
	final Shoutcastradio_1581525570_a6facc721b outer;

	Shoutcastradio_1581525570_a6facc721b$18(final Shoutcastradio_1581525570_a6facc721b context)
	{
		outer = context;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(
				3);
		// The outer object serves as the Context for the toast.
		Toast.makeText(outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
