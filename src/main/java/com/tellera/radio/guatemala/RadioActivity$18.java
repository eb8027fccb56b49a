/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class RadioActivity$18 implements Runnable {
  final RadioActivity this$0;

  RadioActivity$18(RadioActivity activity)
  {
    this.this$0 = activity;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
