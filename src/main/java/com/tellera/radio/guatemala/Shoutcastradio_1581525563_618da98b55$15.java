/*
 * Resolve listener tied to one radio instance and one AudioItem. On success it passes the item and
 * the resolved TrackInfo2 to access$3100. On error it stores the message in resolveError, but only
 * for codes -3 and -1.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525563_618da98b55$15 implements TrackResolver.ResolveListener {
    final Shoutcastradio_1581525563_618da98b55 this$0;
    final AudioItem val$audioItem;

    Shoutcastradio_1581525563_618da98b55$15(final Shoutcastradio_1581525563_618da98b55 radio, final AudioItem audioItem) {
        this.this$0 = radio;
        this.val$audioItem = audioItem;
    }

    @Override
    public void onResolved(final TrackInfo2 trackInfo) {
        Shoutcastradio_1581525563_618da98b55.access$3100(this.this$0, this.val$audioItem, trackInfo);
    }

    @Override
    public void onResolveError(final String error, final int errorCode) {
        // Other error codes leave resolveError as it was.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.this$0.resolveError = error;
        }
    }
}
