/*
 * Shows the track info dialog with only the item's title and description, leaving artist, album,
 * year and the shoutcast field blank. It is the same as the null TrackInfo branch of the callback
 * in $16.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525571_c19edd98cc$17
    implements Runnable {

    Shoutcastradio_1581525571_c19edd98cc$17(Shoutcastradio_1581525571_c19edd98cc radiodroid, AudioItem audioItem) {
        this.outer = radiodroid;
        this.item = audioItem;
    }

    /**
     * Runs the same steps in the same order as that callback, so both paths leave the fields and
     * dialogs in the same state.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.prepareTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.updateTrackInfoViews();
        outer.showDialog(2);
    }

    final Shoutcastradio_1581525571_c19edd98cc outer;
    final AudioItem item;
}
