/*
 * Removes dialog 3 and shows a toast saying the track info could not be retrieved.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class Shoutcastradio_1581525568_83e9e689ed$18
	implements Runnable
{

	final Shoutcastradio_1581525568_83e9e689ed activity;

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	Shoutcastradio_1581525568_83e9e689ed$18(Shoutcastradio_1581525568_83e9e689ed activity)
	{
		this.activity = activity;
	}
}
