/*
 * Runnable that dismisses dialog 3 and shows a toast saying that the track info could not be
 * retrieved.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class Shoutcastradio_1581525564_753f77211c$18
  implements Runnable
{
  final Shoutcastradio_1581525564_753f77211c activity;

  Shoutcastradio_1581525564_753f77211c$18(Shoutcastradio_1581525564_753f77211c paramShoutcastradio_1581525564_753f77211c)
  {
    this.activity = paramShoutcastradio_1581525564_753f77211c;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // The duration 1 is the value of Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
