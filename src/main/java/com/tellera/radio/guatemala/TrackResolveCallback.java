/*
 * Passes a resolved track from the resolver to the activity's static display method, and stores
 * the error message on the activity for some error types.
 */
package com.tellera.radio.guatemala;

final class TrackResolveCallback implements TrackResolver.ResolveListener {
    final ShoutcastradioPlayer activity;
    final AudioItem item;

    TrackResolveCallback(ShoutcastradioPlayer activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResolved(ResolvedTrackInfo trackInfo) {
        ShoutcastradioPlayer.showResolvedTrackInfo(activity, item, trackInfo);
    }

    @Override
    public final void onError(String errorMessage, int errorType) {
        // Only types -3 and -1 store the message; any other type is ignored.
        switch(errorType) {
            case -3:
                // $FALL-THROUGH$
            case -1:
                activity.errorMessage = errorMessage;
                break;
        }
    }
}
