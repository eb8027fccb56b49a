/*
 * Runnable that shows dialog 2 for one captured AudioItem using only its title and URL. It runs
 * the same steps in the same order as the null-result branch of the TrackInfo callback above.
 */
package com.tellera.radio.guatemala;

    final class Shoutcastradio_1581525573_d05658dcf1$17 implements Runnable {

        final Shoutcastradio_1581525573_d05658dcf1 activity;
        final AudioItem audioItem;

        Shoutcastradio_1581525573_d05658dcf1$17(Shoutcastradio_1581525573_d05658dcf1 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            Shoutcastradio_1581525573_d05658dcf1.access$5200(this.activity);
            this.activity.infoItemTitle = this.audioItem.title;
            // All four info fields are blanked, so values left from an earlier track never appear
            // beside this item's title.
            this.activity.infoArtist = "";
            this.activity.infoTitle = "";
            this.activity.infoAlbum = "";
            this.activity.infoDetails = "";
            this.activity.infoItemUrl = this.audioItem.url;
            Shoutcastradio_1581525573_d05658dcf1.access$5000(this.activity);
            // The flag is set after the fields are filled and before dialog 2 is requested,
            // matching the callback's order.
            this.activity.trackInfoShown = true;
            Shoutcastradio_1581525573_d05658dcf1.access$5400(this.activity);
            this.activity.showDialog(2);
        }
    }
