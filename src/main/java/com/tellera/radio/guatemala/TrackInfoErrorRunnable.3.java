/*
 * Removes dialog 3 from the activity and shows a long toast saying the track info could not be
 * fetched. As a Runnable, it can be posted to the UI thread, where toasts must be shown.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
      final Shoutcastradio_1581525572_3bc599c108 activity;

      TrackInfoErrorRunnable(Shoutcastradio_1581525572_3bc599c108 activity) {
         this.activity = activity;
      }

      @Override
      public final void run() {
         activity.removeDialog(3);
         Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
   }
