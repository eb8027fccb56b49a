/*
 * Fills the radio's info fields when no track info is available. The item title and description
 * come from the AudioItem, and the track fields are set to empty strings. It then follows the same
 * order as the track info callback: remove dialog 3, call access$5200, set fields, call
 * access$5000, set infoAvailable, call access$5400, and show dialog 2.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525563_618da98b55$17 implements Runnable {
    final Shoutcastradio_1581525563_618da98b55 this$0;
    final AudioItem val$audioItem;

    Shoutcastradio_1581525563_618da98b55$17(final Shoutcastradio_1581525563_618da98b55 radio, final AudioItem audioItem) {
        this.this$0 = radio;
        this.val$audioItem = audioItem;
    }

    @Override
    public void run() {
        this.this$0.removeDialog(3);
        Shoutcastradio_1581525563_618da98b55.access$5200(this.this$0);
        this.this$0.infoItemTitle = this.val$audioItem.title;
        this.this$0.infoTrackTitle = "";
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoExtra = "";
        this.this$0.infoItemDescription = this.val$audioItem.description;
        Shoutcastradio_1581525563_618da98b55.access$5000(this.this$0);
        this.this$0.infoAvailable = true;
        Shoutcastradio_1581525563_618da98b55.access$5400(this.this$0);
        this.this$0.showDialog(2);
    }
}
