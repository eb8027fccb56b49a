/*
 * Listener that passes a resolved track, along with its owner and item, to the owner's static
 * handleResolvedTrack. On error it stores the message on the owner only for the two codes checked
 * below; all other errors are dropped.
 */
package com.tellera.radio.guatemala;

final class TrackResolveListener implements TrackResolver.ResolveListener {
	TrackResolveListener(Shoutcastradio_1581525571_f429fa536d activity, AudioItem data) {
		this.owner = activity;
		this.item = data;
	}

	final Shoutcastradio_1581525571_f429fa536d owner;
	final AudioItem item;
	
	@Override
	public final void onResolved(TrackInfo2 result) {
		Shoutcastradio_1581525571_f429fa536d.handleResolvedTrack(owner, item, result);
	}

	@Override
	public final void onResolveError(String error, int retryAfter) {
		// Only these two codes keep the error message
		if (retryAfter == -3
				|| retryAfter == -1)
			owner.errorMessage = error;
	}
}
