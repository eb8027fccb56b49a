/*
 * Passes a resolved track to the activity together with the item this callback was built for; on
 * error it keeps the error text only for two statuses.
 */
package com.tellera.radio.guatemala;

final class TrackResolveCallback implements TrackResolver.ResolveListener {
	final Shoutcastradio_1581525571_b64ec7e66f activity;
	final AudioItem audioItem;
	
	TrackResolveCallback(Shoutcastradio_1581525571_b64ec7e66f activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onResolved(TrackInfo2 trackInfo2) {
		activity.onTrackResolved(audioItem, trackInfo2);
	}

	@Override
	public final void onError(String s, int errorStatus) {
		// Any other status leaves lastBadHtml unchanged.
		if ( (errorStatus == -3) || (errorStatus == -1) ) {
			activity.lastBadHtml = s;
		}
	}
}
