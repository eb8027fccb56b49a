/*
 * Removes dialog 3 and shows a toast saying track info could not be obtained; unlike the other two
 * handlers, it fills no info fields and shows no info dialog.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class Shoutcastradio_1581525567_b18a590da1$18 implements Runnable {
  Shoutcastradio_1581525567_b18a590da1$18(Shoutcastradio_1581525567_b18a590da1 outer)
  {
    this$0 = outer;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }

  final Shoutcastradio_1581525567_b18a590da1 this$0;
}
