/*
 * Receives the resolve outcome for one AudioItem: success passes the item and result to
 * tryAfterGettingTrackId, while an error only records lastBad, for codes -3 and -1, ignoring other
 * codes.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525566_7a7607525c$15 implements TrackResolver.ResolveListener {
    final Shoutcastradio_1581525566_7a7607525c this$0;
    final AudioItem val$item;

    Shoutcastradio_1581525566_7a7607525c$15(Shoutcastradio_1581525566_7a7607525c this$0, AudioItem val) {
        this.this$0 = this$0;
        this.val$item = val;
    }

    @Override
    public final void onResolved(ResolvedTrack result) {
        this.this$0.tryAfterGettingTrackId(this.val$item, result);
    }

    @Override
    public final void onError(String lastBad, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBad7Html = lastBad;
        }
    }
}
