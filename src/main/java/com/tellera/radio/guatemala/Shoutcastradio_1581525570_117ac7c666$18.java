/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast, using the outer
 * object as the context.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class Shoutcastradio_1581525570_117ac7c666$18
	implements Runnable
{
	final Shoutcastradio_1581525570_117ac7c666	outer;

	Shoutcastradio_1581525570_117ac7c666$18(Shoutcastradio_1581525570_117ac7c666 shoutcastradio_1581525570_117ac7c666)
	{
		outer = shoutcastradio_1581525570_117ac7c666;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
