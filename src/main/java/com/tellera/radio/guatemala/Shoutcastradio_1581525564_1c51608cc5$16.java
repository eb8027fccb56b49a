/*
 * Fills the activity's info fields from one captured audio item and the track info returned for
 * it, after removing dialog 3, then sets infoDialogRequested and shows dialog 2.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525564_1c51608cc5$16 implements TrackInfoCallback {

    final Shoutcastradio_1581525564_1c51608cc5 this$0;
    final AudioItem val$item;

    Shoutcastradio_1581525564_1c51608cc5$16(Shoutcastradio_1581525564_1c51608cc5 activity, AudioItem audioitem) {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        Shoutcastradio_1581525564_1c51608cc5.access$5200(this$0);
        this$0.infoItemTitle = val$item.title;
        // When no track info is returned, the three track fields are set to empty strings so
        // values from an earlier item are not shown.
        if (trackinfo != null) {
            this$0.infoTrackTitle = trackinfo.title;
            this$0.infoTrackArtist = trackinfo.artist;
            this$0.infoTrackAlbum = trackinfo.album;
        } else {
            this$0.infoTrackTitle = "";
            this$0.infoTrackArtist = "";
            this$0.infoTrackAlbum = "";
        }
        this$0.infoTrackDetails = "";
        this$0.infoItemDescription = val$item.description;
        Shoutcastradio_1581525564_1c51608cc5.access$5000(this$0);
        // The flag is set before showDialog so it is already true when dialog 2 is created.
        this$0.infoDialogRequested = true;
        Shoutcastradio_1581525564_1c51608cc5.access$5400(this$0);
        this$0.showDialog(2);
    }
}
