/*
 * Runs the same steps as the track-info callback for a missing result, using only the bound
 * AudioItem.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525566_6b41eb8ecb$17
implements Runnable {
    final Shoutcastradio_1581525566_6b41eb8ecb this$0;
    final AudioItem val$item;

    Shoutcastradio_1581525566_6b41eb8ecb$17(Shoutcastradio_1581525566_6b41eb8ecb activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    /**
     * Shows dialog 2 with only the item's title and location, as a null result does in the
     * track-info callback.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Shoutcastradio_1581525566_6b41eb8ecb.access$5200(this.this$0);
        this.this$0.infoItemTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoTitle = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoExtra = "";
        // The item's location is copied whether or not any track info exists.
        this.this$0.infoItemLocation = this.val$item.location;
        Shoutcastradio_1581525566_6b41eb8ecb.access$5000(this.this$0);
        // Set after all the fields are written and before the dialog is shown.
        this.this$0.trackInfoReady = true;
        Shoutcastradio_1581525566_6b41eb8ecb.access$5400(this.this$0);
        this.this$0.showDialog(2);
    }
}
