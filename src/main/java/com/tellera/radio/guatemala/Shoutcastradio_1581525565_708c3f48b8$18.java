/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

    final class Shoutcastradio_1581525565_708c3f48b8$18
        implements Runnable
    {
        final Shoutcastradio_1581525565_708c3f48b8 this$0;

        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            // Duration 1 is Toast.LENGTH_LONG.
            Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
        }

        Shoutcastradio_1581525565_708c3f48b8$18(Shoutcastradio_1581525565_708c3f48b8 this$0)
        {
            super();
			
			this.this$0 = this$0;
        }
    }
