/*
 * Passes a resolved track, together with the item it was made for, to handleResolvedTrack.
 */
package com.tellera.radio.guatemala;

/** Class to receive TrackInfo2 after track resolve */
final class TrackResolveListener implements TrackResolver.ResolveListener {
	final ShoutcastradioActivity activity;
	final AudioItem item;
	TrackResolveListener(final ShoutcastradioActivity activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onResolved(final TrackInfo2 info) {
    	ShoutcastradioActivity.handleResolvedTrack(activity, item, info);
	}
	@Override
	public final void onResolveError(final String url, final int infoId) {
		// Only infoId -3 or -1 records the failing URL in the activity; any other code is ignored.
		switch (infoId) {
			case -3:
			case -1:
				activity.errorUrl = url;
				break;
		}
	}
}
