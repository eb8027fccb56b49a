/*
 * Receives fetched track details and fills the activity's track fields: title and URL always come
 * from the item, album, artist and genre from the details, and then dialog 3 is replaced by dialog
 * 2.
 */
package com.tellera.radio.guatemala;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final ShoutcastradioPlayer activity;
    final AudioItem item;

    TrackInfoReadyCallback(ShoutcastradioPlayer activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        ShoutcastradioPlayer.clearTrackDisplay(activity);
        activity.trackTitle = item.title;
        // A null result gives the same empty fields as TrackInfoFallbackRunnable; comment is
        // always blanked.
        if (trackInfo != null) {
            activity.album = trackInfo.album;
            activity.artist = trackInfo.artist;
            activity.genre = trackInfo.genre;
        } else {
            activity.album = "";
            activity.artist = "";
            activity.genre = "";
        }
        activity.comment = "";
        activity.trackUrl = item.url;
        ShoutcastradioPlayer.updateTrackDisplay(activity);
        activity.trackInfoShown = true;
        ShoutcastradioPlayer.refreshTrackUi(activity);
        activity.showDialog(2);
    }
}
