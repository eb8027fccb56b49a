/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a toast, where
 * duration 1 is Toast.LENGTH_LONG.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class Shoutcastradio_1581525563_773b5cddac$18 implements Runnable {

   final Shoutcastradio_1581525563_773b5cddac this$0;

   Shoutcastradio_1581525563_773b5cddac$18(Shoutcastradio_1581525563_773b5cddac activity) {
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
