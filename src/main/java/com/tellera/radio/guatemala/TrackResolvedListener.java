/*
 * Passes a resolver's outcome for one audio item back to the activity. A resolved track goes to
 * onTrackResolved, and errors only record the url.
 */
package com.tellera.radio.guatemala;

final class TrackResolvedListener implements
		com.tellera.radio.guatemala.TrackResolver.ResolveListener {
	final Shoutcastradio_1581525572_9c7f1c50af activity;
	
	final AudioItem audioItem;
	
	TrackResolvedListener(Shoutcastradio_1581525572_9c7f1c50af activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResolved(com.tellera.radio.guatemala.ResolvedTrack trackInfo) {
		// store track info
		activity.onTrackResolved(audioItem, trackInfo);
	}

	@Override
	public final void onError(String url, int response_code) {
		// remember the url for these two error codes
		if (response_code==-3 || response_code==-1) {
			activity.unresolvedUrl = url;
		}
	}
}
