/*
 * Runnable that reports a failed track-info fetch: it dismisses dialog 3 and shows the
 * unable-to-get-track-info message as a toast of duration 1, which is Toast.LENGTH_LONG.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class Shoutcastradio_1581525565_f527a3cd37$18
  implements Runnable
{
  final Shoutcastradio_1581525565_f527a3cd37 this$0;

  Shoutcastradio_1581525565_f527a3cd37$18(Shoutcastradio_1581525565_f527a3cd37 activity)
  {
    this$0 = activity;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
