/*
 * Passes a resolved track, together with its item, to the activity through access$3100; on an
 * error it stores the failing URL in invalidUrl only for result codes -3 and -1.
 */
package com.tellera.radio.guatemala;

final class TrackResultListener implements TrackResolver.ResolveListener {
    final AudioItem item;

    final Shoutcastradio_1581525566_78a0464909 outer;

    TrackResultListener(Shoutcastradio_1581525566_78a0464909 activity, AudioItem audioItem) {
        super();
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackResult(TrackInfo2 trackInfo) { Shoutcastradio_1581525566_78a0464909.access$3100(outer, item, trackInfo); }

    @Override
    public final void onTrackError(String fileUrl, int resultCode) {
    	// Other codes leave invalidUrl unchanged.
    	if (resultCode == -3
    			|| resultCode == -1) {
    		outer.invalidUrl = fileUrl;
    	}
    }
}
