/*
 * Relays the outcome of resolving a stream for one captured audio item back to the activity: a
 * resolved stream is handed on with the item, while an error message is stored in resolveError
 * only for codes -3 and -1.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525564_1c51608cc5$15 implements StreamResolver.ResolveListener {

    final Shoutcastradio_1581525564_1c51608cc5 this$0;
    final AudioItem val$item;

    Shoutcastradio_1581525564_1c51608cc5$15(Shoutcastradio_1581525564_1c51608cc5 activity, AudioItem audioitem) {
        this.this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onResolved(ResolvedStream stream) {
        Shoutcastradio_1581525564_1c51608cc5.access$3100(this$0, val$item, stream);
    }

    @Override
    public final void onError(String message, int code) {
        // Errors with any other code leave resolveError unchanged.
        if (code == -3 || code == -1) {
            this$0.resolveError = message;
        }
    }
}
