/*
 * Fills the activity's track fields from the item alone, blanking album, artist, genre and
 * comment, then swaps dialog 3 for dialog 2.
 */
package com.tellera.radio.guatemala;

final class TrackInfoFallbackRunnable implements Runnable {
    final ShoutcastradioPlayer activity;
    final AudioItem item;

    TrackInfoFallbackRunnable(ShoutcastradioPlayer activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Clearing first drops values left from an earlier track before the new ones are set and
        // shown.
        ShoutcastradioPlayer.clearTrackDisplay(activity);
        activity.trackTitle = item.title;
        activity.album = "";
        activity.artist = "";
        activity.genre = "";
        activity.comment = "";
        activity.trackUrl = item.url;
        ShoutcastradioPlayer.updateTrackDisplay(activity);
        activity.trackInfoShown = true;
        ShoutcastradioPlayer.refreshTrackUi(activity);
        activity.showDialog(2);
    }
}
