/*
 * Receives the outcome of resolving one AudioItem. A resolved TrackInfo2 goes with the item to the
 * player's access$3100, and some error codes record the failing URL on the player.
 */
package com.tellera.radio.guatemala;

final class ItemResolveListener implements TrackResolver.ResolveListener {
	final AudioItem item;
	final Shoutcastradio_Player outer;

	ItemResolveListener(Shoutcastradio_Player outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override public final void onResolved(TrackInfo2 result) {
		Shoutcastradio_Player.access$3100(outer, item, result);
	}

	@Override public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 store the URL in failedUrl; any other code is ignored and leaves
		// the earlier value.
		if (errorCode == -3 || errorCode == -1) {
			outer.failedUrl = url; 
		}
	}

}
