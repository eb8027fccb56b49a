/*
 * Follows the same steps as the track info callback given a null result. It removes dialog 3 and
 * the progress bar, takes title and description from the item, and blanks artist, album, year and
 * shoutcast. It then sets the dialog values, cancels the lookup and shows dialog 2.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525566_7a7607525c$17 implements Runnable {
    final Shoutcastradio_1581525566_7a7607525c this$0;
    final AudioItem val$item;

    Shoutcastradio_1581525566_7a7607525c$17(Shoutcastradio_1581525566_7a7607525c this$0, AudioItem val) {
        this.this$0 = this$0;
        this.val$item = val;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.dismissTrackInfoProgressBar();
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.setTrackInfoDialogValues();
        this.this$0.showingTrackInfo = true;
        this.this$0.cancelTrackInfoLookup();
        this.this$0.showDialog(2);
    }
}
