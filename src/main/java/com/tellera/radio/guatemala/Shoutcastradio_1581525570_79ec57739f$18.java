/*
 * Runnable that dismisses dialog 3 and shows the unable_to_get_track_info string as a toast; the
 * duration 1 equals Toast.LENGTH_LONG.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class Shoutcastradio_1581525570_79ec57739f$18
	implements java.lang.Runnable
{

	Shoutcastradio_1581525570_79ec57739f$18(Shoutcastradio_1581525570_79ec57739f activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	final Shoutcastradio_1581525570_79ec57739f activity;
}
