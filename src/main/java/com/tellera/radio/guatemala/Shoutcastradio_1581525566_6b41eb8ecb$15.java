/*
 * Listens for track resolution on behalf of the activity it is bound to. It passes the resolved
 * info on together with its item, and keeps the message only for certain codes.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525566_6b41eb8ecb$15
implements TrackResolver.ResolveListener {
    final Shoutcastradio_1581525566_6b41eb8ecb this$0;
    final AudioItem val$item;

    Shoutcastradio_1581525566_6b41eb8ecb$15(Shoutcastradio_1581525566_6b41eb8ecb activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfoResolved(TrackInfo2 trackInfo2) {
        Shoutcastradio_1581525566_6b41eb8ecb.access$3100(this.this$0, this.val$item, trackInfo2);
    }

    @Override
    public final void onResolveMessage(String string2, int n) {
        // Only codes -3 and -1 are stored, and a later one overwrites an earlier one; all other
        // codes are dropped.
        if (n == -3 || n == -1) {
            this.this$0.resolveMessage = string2;
        }
    }
}
