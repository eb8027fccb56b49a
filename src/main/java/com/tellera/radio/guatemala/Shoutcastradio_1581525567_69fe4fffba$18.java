/*
 * Runnable that removes dialog 3 and shows a long toast saying the track information could not be
 * obtained.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class Shoutcastradio_1581525567_69fe4fffba$18
  implements Runnable
{
  final Shoutcastradio_1581525567_69fe4fffba activity;

  Shoutcastradio_1581525567_69fe4fffba$18(Shoutcastradio_1581525567_69fe4fffba paramShoutcastradio_1581525567_69fe4fffba)
  {
    this.activity = paramShoutcastradio_1581525567_69fe4fffba;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
