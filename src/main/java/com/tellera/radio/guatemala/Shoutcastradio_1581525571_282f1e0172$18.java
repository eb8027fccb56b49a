/*
 * Runnable that removes dialog 3 and tells the user the track info could not be retrieved.
 */
package com.tellera.radio.guatemala;

import android.content.Context;
import android.widget.Toast;

final class Shoutcastradio_1581525571_282f1e0172$18
implements Runnable {
    final Shoutcastradio_1581525571_282f1e0172 outer;

    Shoutcastradio_1581525571_282f1e0172$18(Shoutcastradio_1581525571_282f1e0172 shoutcastradio_1581525571_282f1e0172) {
        this.outer = shoutcastradio_1581525571_282f1e0172;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG, so the message stays on screen for the long duration.
        Toast.makeText((Context)this.outer, (int)R.string.unable_to_get_track_info, (int)1).show();
    }
}
