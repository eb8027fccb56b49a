/*
 * A Runnable that removes dialog 3, fills the activity's track-info fields from the audio item's
 * title and subtitle, marks the info ready and shows dialog 2.
 */
package com.tellera.radio.guatemala;

final class ShowTrackInfoRunnable
        implements Runnable {

    final Shoutcastradio_1581525572_ca5b469888 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Shoutcastradio_1581525572_ca5b469888 activity,
            AudioItem ai) {

        this.activity = activity;
        item = ai;
    }

    @Override
    public final void run() {


        // The steps run in order: the fields are filled before updateTrackInfo and the ready flag,
        // and the dialog is prepared only after that.
        activity.removeDialog(3);
        Shoutcastradio_1581525572_ca5b469888.onPlaylistResolved(activity);
        // Only the title and subtitle are shown; every other info field is empty.
        activity.infoItemTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoItemSubtitle = item.subtitle;

        Shoutcastradio_1581525572_ca5b469888.updateTrackInfo(activity);
        activity.trackInfoReady = true;
        Shoutcastradio_1581525572_ca5b469888.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }

}
