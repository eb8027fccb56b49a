/*
 * Passes the resolution of one audio item to the activity. Success hands the item and track to
 * onItemResolved; on error the name is recorded only for codes -3 and -1, and other codes are
 * ignored.
 */
package com.tellera.radio.guatemala;

final class ResolveItemListener implements ResolveRequest.ResolveListener {

    final RadioActivity activity;
    final AudioItem item;

    ResolveItemListener(RadioActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResolved(ResolvedTrack track) {
        activity.onItemResolved(item, track);
    }

    @Override
    public final void onError(String name, int errorCode) {
        if ((errorCode == -3) ||
                (errorCode == -1)) {
            activity.failedItemName = name;
        }
    }
}
