/*
 * Callback that fills the activity's track-info fields for one captured AudioItem from a TrackInfo
 * result, then shows dialog 2. Dialog 3 is removed first. The item's own title and URL are always
 * used, while artist, title and album come from the result when there is one.
 */
package com.tellera.radio.guatemala;

    final class Shoutcastradio_1581525573_d05658dcf1$16 implements com.tellera.radio.guatemala.TrackInfoCallback {

        final Shoutcastradio_1581525573_d05658dcf1 activity;
        final AudioItem audioItem;

        Shoutcastradio_1581525573_d05658dcf1$16(Shoutcastradio_1581525573_d05658dcf1 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Removes dialog 3 before anything else, so it is gone by the time dialog 2 is
            // requested at the end.
            this.activity.removeDialog(3);
            Shoutcastradio_1581525573_d05658dcf1.access$5200(this.activity);
            this.activity.infoItemTitle = this.audioItem.title;
            // A null result is not treated as a failure: the three fields become empty strings and
            // the dialog still opens with the item's title and URL.
            if (trackInfo != null) {
                this.activity.infoArtist = trackInfo.artist;
                this.activity.infoTitle = trackInfo.title;
                this.activity.infoAlbum = trackInfo.album;
            } else {
                this.activity.infoArtist = "";
                this.activity.infoTitle = "";
                this.activity.infoAlbum = "";
            }
            // Details are cleared whatever the result, since TrackInfo supplies nothing for them
            // here.
            this.activity.infoDetails = "";
            this.activity.infoItemUrl = this.audioItem.url;
            Shoutcastradio_1581525573_d05658dcf1.access$5000(this.activity);
            this.activity.trackInfoShown = true;
            Shoutcastradio_1581525573_d05658dcf1.access$5400(this.activity);
            this.activity.showDialog(2);
        }
    }
