/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast. It
 * leaves the activity's track fields unchanged.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

	final class Shoutcastradio_1581525571_52cf1d5e20$18 implements Runnable {
	  final Shoutcastradio_1581525571_52cf1d5e20 outer;

    Shoutcastradio_1581525571_52cf1d5e20$18(Shoutcastradio_1581525571_52cf1d5e20 object) {
      super();
      outer = object;
    }
	  @Override
	  public final void run() {
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	  }  
	};
