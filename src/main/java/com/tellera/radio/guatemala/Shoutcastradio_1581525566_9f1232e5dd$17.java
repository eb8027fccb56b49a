/*
 * Runnable that performs the same display steps as the TrackInfo callback without any TrackInfo:
 * it shows only the item's title and description, blanks artist, album, year and the shoutcast
 * text, and switches from dialog 3 to dialog 2.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525566_9f1232e5dd$17 implements Runnable {
    final Shoutcastradio_1581525566_9f1232e5dd this$0;
    final AudioItem val$item;
    
    Shoutcastradio_1581525566_9f1232e5dd$17(Shoutcastradio_1581525566_9f1232e5dd shoutcastradio_1581525566_9f1232e5dd, AudioItem val_item) {
        this.this$0 = shoutcastradio_1581525566_9f1232e5dd;
        this.val$item = val_item;
    }
    
    @Override
	public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.titleText = this.val$item.title;
        this.this$0.artistText = "";
        this.this$0.albumText = "";
        this.this$0.yearText = "";
        this.this$0.shoutcastText = "";
        this.this$0.descriptionText = this.val$item.description;
        this.this$0.updateTrackViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshDisplay();
        this.this$0.showDialog(2);
    }
}
