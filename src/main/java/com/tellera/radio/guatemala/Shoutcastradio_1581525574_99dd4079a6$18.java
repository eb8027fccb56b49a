/*
 * Runnable that removes dialog 3 and reports that track info could not be fetched.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class Shoutcastradio_1581525574_99dd4079a6$18 implements Runnable {
 final Shoutcastradio_1581525574_99dd4079a6 this$0;
 
 Shoutcastradio_1581525574_99dd4079a6$18(Shoutcastradio_1581525574_99dd4079a6 this$0) {
  this.this$0 = this$0;
 }
 
 @Override
 public final void run() {
  this.this$0.removeDialog(3);
  // The literal 1 is the duration argument, the value of Toast.LENGTH_LONG.
  Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
 }
}
