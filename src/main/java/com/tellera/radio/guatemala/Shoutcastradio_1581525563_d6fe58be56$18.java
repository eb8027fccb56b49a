/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class Shoutcastradio_1581525563_d6fe58be56$18 implements Runnable
{
	final Shoutcastradio_1581525563_d6fe58be56 activity;
	
	Shoutcastradio_1581525563_d6fe58be56$18( Shoutcastradio_1581525563_d6fe58be56 activity ) { this.activity = activity; }
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
