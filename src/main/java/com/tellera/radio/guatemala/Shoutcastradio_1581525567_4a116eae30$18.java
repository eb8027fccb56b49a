package com.tellera.radio.guatemala;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast saying track info could not be fetched; the literal 1 is
 * Toast.LENGTH_LONG.
 */
final class Shoutcastradio_1581525567_4a116eae30$18 implements Runnable
{
	Shoutcastradio_1581525567_4a116eae30$18(final Shoutcastradio_1581525567_4a116eae30 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	final Shoutcastradio_1581525567_4a116eae30 outer;
}
