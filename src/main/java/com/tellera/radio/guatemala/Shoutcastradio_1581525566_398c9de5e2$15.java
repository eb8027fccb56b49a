/*
 * Receives stream resolve results for one audio item: track info goes with the activity and item
 * to handleResolvedTrack, while errors only set the activity's errorMessage.
 */
package com.tellera.radio.guatemala;

final class ResolvedTrackListener implements StreamResolver.ResolveListener {
	final Shoutcastradio_1581525566_398c9de5e2 owner;
	final AudioItem item;

	ResolvedTrackListener(Shoutcastradio_1581525566_398c9de5e2 activity, AudioItem audioItem) {
		this.owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(ResolvedTrack trackInfo) {
		Shoutcastradio_1581525566_398c9de5e2.handleResolvedTrack(this.owner, this.item, trackInfo);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// only these two error codes keep their message for display
		if(errorCode == -3 || errorCode == -1) {
			this.owner.errorMessage = message;
		}
	}
}
