/*
 * Listener tied to one AudioItem that passes a resolved TrackInfo2 to showTrackInfo on the
 * enclosing Shoutcastradio_1581525566_9f1232e5dd and keeps the error text for two error codes.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525566_9f1232e5dd$15 implements TrackResolver.ResolveListener {
    final Shoutcastradio_1581525566_9f1232e5dd this$0;
    final AudioItem val$item;
    
    Shoutcastradio_1581525566_9f1232e5dd$15(Shoutcastradio_1581525566_9f1232e5dd shoutcastradio_1581525566_9f1232e5dd, AudioItem val_item) {
        this.this$0 = shoutcastradio_1581525566_9f1232e5dd;
        this.val$item = val_item;
    }
    
    @Override
    public final void onResolved(TrackInfo2 trackInfo) {
        this.this$0.showTrackInfo(this.val$item, trackInfo);
    }
    
    @Override
    public final void onError(String error, int errorCode) {
        // Only codes -3 and -1 store the message in errorHtml; every other code is ignored and
        // nothing is shown here.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.errorHtml = error;
        }
    }
}
