/*
 * Resolver callback for one AudioItem: a result is handed with the item to the owner's
 * access$3100, and an error message is kept only for codes -3 and -1.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525565_f55333bd13$15 implements Resolver.ResultListener {
    final Shoutcastradio_1581525565_f55333bd13 owner;
    final AudioItem item;

    Shoutcastradio_1581525565_f55333bd13$15(final Shoutcastradio_1581525565_f55333bd13 this$0,
											final AudioItem item) {
        this.owner = this$0;
        this.item = item;
    }

    @Override
    public final void onResolved(final TrackInfo2 result) {
		Shoutcastradio_1581525565_f55333bd13.access$3100(this.owner, this.item, result);
	}

    @Override
    public final void onError(final String error, final int errorCode) {
		// Any other error code is dropped without effect.
		if (errorCode == -3 || errorCode == -1) {
			this.owner.resolverError = error;
		}
	}
}
