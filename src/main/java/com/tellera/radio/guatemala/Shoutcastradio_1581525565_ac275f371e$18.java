/*
 * Removes dialog 3 on the outer object and shows the unable-to-get-track-info message as a toast
 * with duration 1, which is Toast.LENGTH_LONG.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class Shoutcastradio_1581525565_ac275f371e$18
	implements Runnable
{
	final Shoutcastradio_1581525565_ac275f371e outer;
	
	Shoutcastradio_1581525565_ac275f371e$18(Shoutcastradio_1581525565_ac275f371e outer)
	{
		this.outer = outer;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
