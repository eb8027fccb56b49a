/*
 * Callback tied to one AudioItem that fills the enclosing Shoutcastradio_1581525566_9f1232e5dd's
 * track fields from a TrackInfo, then removes dialog 3 and shows dialog 2. Title and description
 * always come from the item, while artist, album and year come from the TrackInfo or become empty
 * strings when it is null.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525566_9f1232e5dd$16 implements TrackInfoCallback {
    final Shoutcastradio_1581525566_9f1232e5dd this$0;
    final AudioItem val$item;
    
    Shoutcastradio_1581525566_9f1232e5dd$16(Shoutcastradio_1581525566_9f1232e5dd shoutcastradio_1581525566_9f1232e5dd, AudioItem val_item) {
        this.this$0 = shoutcastradio_1581525566_9f1232e5dd;
        this.val$item = val_item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // clearTrackInfo runs first and every field is set before updateTrackViews and
        // refreshDisplay, so the views pick up the new values.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.titleText = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.artistText = trackInfo.artist;
            this.this$0.albumText = trackInfo.album;
            this.this$0.yearText = trackInfo.year;
        } else {
            this.this$0.artistText = "";
            this.this$0.albumText = "";
            this.this$0.yearText = "";
        }
        this.this$0.shoutcastText = "";
        this.this$0.descriptionText = this.val$item.description;
        this.this$0.updateTrackViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshDisplay();
        this.this$0.showDialog(2);
    }
}
