/*
 * Receives track info for one AudioItem, removes dialog 3, fills the activity's info fields from
 * the item and the result, marks the info ready, and shows dialog 2.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525566_6b41eb8ecb$16
implements TrackInfoCallback {
    final Shoutcastradio_1581525566_6b41eb8ecb this$0;
    final AudioItem val$item;

    Shoutcastradio_1581525566_6b41eb8ecb$16(Shoutcastradio_1581525566_6b41eb8ecb activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Shoutcastradio_1581525566_6b41eb8ecb.access$5200(this.this$0);
        this.this$0.infoItemTitle = this.val$item.title;
        // A null result leaves artist, title and album empty, so only the item's title and
        // location are filled.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoTitle = trackInfo.title;
            this.this$0.infoAlbum = trackInfo.album;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoTitle = "";
            this.this$0.infoAlbum = "";
        }
        this.this$0.infoExtra = "";
        this.this$0.infoItemLocation = this.val$item.location;
        Shoutcastradio_1581525566_6b41eb8ecb.access$5000(this.this$0);
        // Set after every info field has been filled and before access$5400 and showDialog run.
        this.this$0.trackInfoReady = true;
        Shoutcastradio_1581525566_6b41eb8ecb.access$5400(this.this$0);
        this.this$0.showDialog(2);
    }
}
