/*
 * Fills the activity's track fields from the audio item alone. Title and description come from the
 * item, and artist, album, genre and comment are blanked. It then applies them, marks the info as
 * loaded, refreshes the display and replaces dialog 3 with dialog 2.
 */
package com.tellera.radio.guatemala;

final class ItemTrackInfoRunnable  implements Runnable {
    final RadioActivity activity;
    final AudioItem item;

    ItemTrackInfoRunnable(RadioActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.finishTrackInfoRequest();

        activity.trackTitle = item.title;
        activity.trackArtist = activity.trackAlbum = activity.trackGenre = activity.trackComment = "";
        activity.trackDescription = item.description;
        activity.applyTrackInfo();

        activity.trackInfoLoaded = true;
        activity.refreshDisplay();
        activity.showDialog(2);
    }
}
