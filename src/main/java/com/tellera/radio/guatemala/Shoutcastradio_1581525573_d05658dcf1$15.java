/*
 * Listener that receives the result of resolving a track for one captured AudioItem and hands it
 * back to the owning activity, either as resolved info or as a stored error message.
 */
package com.tellera.radio.guatemala;

    final class Shoutcastradio_1581525573_d05658dcf1$15 implements com.tellera.radio.guatemala.TrackResolver.ResolveListener {

        final Shoutcastradio_1581525573_d05658dcf1 activity;
        final AudioItem audioItem;

        Shoutcastradio_1581525573_d05658dcf1$15(Shoutcastradio_1581525573_d05658dcf1 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onResolved(TrackInfo2 trackInfo) {
            // Passes the captured item together with the resolved info to the activity, adding
            // nothing of its own.
            Shoutcastradio_1581525573_d05658dcf1.access$3100(this.activity, this.audioItem, trackInfo);
        }

        @Override
        public final void onError(String str, int i) {
            // Only codes -3 and -1 record the message; any other code is ignored and leaves the
            // previous errorMessage in place.
            if (i == -3 || i == -1) {
                this.activity.errorMessage = str;
            }
        }
    }
