/*
 * A callback that receives fetched TrackInfo and fills the activity's info fields: the title and
 * subtitle come from the audio item, and the artist, album and year come from the result. It then
 * marks the info ready and shows dialog 2.
 */
package com.tellera.radio.guatemala;

final class TrackInfoResultHandler
        implements TrackInfoCallback {

    final Shoutcastradio_1581525572_ca5b469888 activity;
    final AudioItem item;

    TrackInfoResultHandler(Shoutcastradio_1581525572_ca5b469888 activity,
            AudioItem ai) {

        this.activity = activity;
        item = ai;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {


        activity.removeDialog(3);
        Shoutcastradio_1581525572_ca5b469888.onPlaylistResolved(activity);
        activity.infoItemTitle = item.title;

        // A null result still shows the dialog, with the artist, album and year left blank.
        if (ti != null) {
            activity.infoArtist = ti.artist;
            activity.infoAlbum = ti.album;
            activity.infoYear = ti.year;

        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }

        activity.infoComment = "";
        activity.infoItemSubtitle = item.subtitle;

        Shoutcastradio_1581525572_ca5b469888.updateTrackInfo(activity);
        activity.trackInfoReady = true;
        Shoutcastradio_1581525572_ca5b469888.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }

}
