/*
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class Shoutcastradio_1581525564_8c239c5b56$18
  implements Runnable
{
  final com.tellera.radio.guatemala.Shoutcastradio_1581525564_8c239c5b56 activity;
  
  Shoutcastradio_1581525564_8c239c5b56$18(com.tellera.radio.guatemala.Shoutcastradio_1581525564_8c239c5b56 paramShoutcastradio_1581525564_8c239c5b56)
  {
    this.activity = paramShoutcastradio_1581525564_8c239c5b56;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Toast duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, com.tellera.radio.guatemala.R.string.unable_to_get_track_info, 1).show();
  }
}
