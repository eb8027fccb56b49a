/*
 * Fills the activity's info fields from one captured audio item alone, setting every track field
 * to an empty string, then removes dialog 3 and shows dialog 2, following the same order of steps
 * as the track-info callback.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525564_1c51608cc5$17 implements Runnable {

    final Shoutcastradio_1581525564_1c51608cc5 this$0;
    final AudioItem val$item;

    Shoutcastradio_1581525564_1c51608cc5$17(Shoutcastradio_1581525564_1c51608cc5 activity, AudioItem audioitem) {
        this.this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Shoutcastradio_1581525564_1c51608cc5.access$5200(this$0);
        this$0.infoItemTitle = val$item.title;
        this$0.infoTrackTitle = "";
        this$0.infoTrackArtist = "";
        this$0.infoTrackAlbum = "";
        this$0.infoTrackDetails = "";
        // The item description is still shown even though no track details are available.
        this$0.infoItemDescription = val$item.description;
        Shoutcastradio_1581525564_1c51608cc5.access$5000(this$0);
        this$0.infoDialogRequested = true;
        Shoutcastradio_1581525564_1c51608cc5.access$5400(this$0);
        this$0.showDialog(2);
    }
}
