/*
 * Receives the result of resolving a track for one audio item: a resolved track is passed,
 * together with the item, to a helper of the outer class.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525566_658be4883d$15 implements TrackResolver.ResolveListener {
	final Shoutcastradio_1581525566_658be4883d outer;
	final AudioItem item;

	Shoutcastradio_1581525566_658be4883d$15(Shoutcastradio_1581525566_658be4883d outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResolved(TrackInfo2 trackInfo) {
		Shoutcastradio_1581525566_658be4883d.access$3100(this.outer, this.item, trackInfo);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 store their message in resolveErrorMessage; any other code leaves
		// that field unchanged.
		if(code == -3 || code == -1) {
			this.outer.resolveErrorMessage = message;
		}
	}
}
