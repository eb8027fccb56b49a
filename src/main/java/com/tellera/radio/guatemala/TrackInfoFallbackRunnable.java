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
        ShoutcastradioPlayer.clearTrackDisplay(activity);
        // This refresh runs before the fields and trackInfoShown are set, unlike in
        // TrackInfoReadyCallback, which refreshes after.
        ShoutcastradioPlayer.refreshTrackUi(activity);
        activity.trackTitle = item.title;
        activity.album = "";
        activity.artist = "";
        activity.genre = "";
        activity.comment = "";
        activity.trackUrl = item.url;
        ShoutcastradioPlayer.updateTrackDisplay(activity);
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }
}
