/*
 * Removes dialog 3 from the outer object and shows a toast with the unable_to_get_track_info
 * string.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class Shoutcastradio_1581525569_5e35cfdc53$18
    implements Runnable
{

    final Shoutcastradio_1581525569_5e35cfdc53 outer;

	Shoutcastradio_1581525569_5e35cfdc53$18(Shoutcastradio_1581525569_5e35cfdc53 outer)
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
