/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class TunerService$18
  implements Runnable
{
  final TunerService this$0;

  TunerService$18(TunerService tunerService)
  {
    this$0 = tunerService;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
