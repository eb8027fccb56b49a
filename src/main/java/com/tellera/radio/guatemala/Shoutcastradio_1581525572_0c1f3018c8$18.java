/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast; the 1 passed to
 * makeText equals Toast.LENGTH_LONG.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class Shoutcastradio_1581525572_0c1f3018c8$18
  implements Runnable
{
  final Shoutcastradio_1581525572_0c1f3018c8 owner;

  Shoutcastradio_1581525572_0c1f3018c8$18(Shoutcastradio_1581525572_0c1f3018c8 activity)
  {
    owner = activity;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
