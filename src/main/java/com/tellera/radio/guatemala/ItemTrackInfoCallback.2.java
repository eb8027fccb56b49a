/*
 * Copies the audio item's title and description, plus artist, album and genre from a track-info
 * result, onto the activity, then closes dialog 3, refreshes the display and opens dialog 2. A
 * null result leaves those three fields empty, and the comment field is cleared in both cases.
 */
package com.tellera.radio.guatemala;

final class ItemTrackInfoCallback implements TrackInfoCallback {
    final RadioActivity activity;
    final AudioItem item;

    ItemTrackInfoCallback(RadioActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.finishTrackInfoRequest();
        activity.trackTitle = item.title;
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackGenre = trackInfo.genre;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackDescription = item.description;
        // applyTrackInfo runs only after every field is set, and trackInfoLoaded is set before the
        // refresh that reads it.
        activity.applyTrackInfo();

        activity.trackInfoLoaded = true;
        activity.refreshDisplay();
        activity.showDialog(2);
    }
}
