/*
 * Forwards a track-resolution result for one AudioItem back to the outer class, and stores
 * selected error messages in the outer class's resolveErrorMessage.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525571_282f1e0172$15
implements TrackResolver.ResolveListener {
    final Shoutcastradio_1581525571_282f1e0172 outer;
    final AudioItem item;

    Shoutcastradio_1581525571_282f1e0172$15(Shoutcastradio_1581525571_282f1e0172 shoutcastradio_1581525571_282f1e0172, AudioItem audioItem) {
        this.outer = shoutcastradio_1581525571_282f1e0172;
        this.item = audioItem;
    }

    @Override
    public final void onResultReady(ResolvedTrack resolvedTrack) {
        Shoutcastradio_1581525571_282f1e0172.access$3100(this.outer, this.item, resolvedTrack);
    }

    @Override
    public final void onErrorReported(String message, int code) {
        // Only codes -3 and -1 replace resolveErrorMessage. Any other code is ignored and leaves
        // the previous message in place.
        if (code == -3 || code == -1) {
            this.outer.resolveErrorMessage = message;
        }
    }
}
