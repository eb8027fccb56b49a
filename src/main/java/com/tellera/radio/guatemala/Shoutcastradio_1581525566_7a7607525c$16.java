/*
 * Fills the activity's track fields for one item and swaps dialog 3 and the progress bar for
 * dialog 2. The title and description come from the item, and the shoutcast field is cleared.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525566_7a7607525c$16 implements TrackInfoCallback {
    final Shoutcastradio_1581525566_7a7607525c this$0;
    final AudioItem val$item;

    Shoutcastradio_1581525566_7a7607525c$16(Shoutcastradio_1581525566_7a7607525c this$0, AudioItem val) {
        this.this$0 = this$0;
        this.val$item = val;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.this$0.removeDialog(3);
        this.this$0.dismissTrackInfoProgressBar();
        this.this$0.trackTitle = this.val$item.title;
        // A null result still opens the dialog, with artist, album and year blank rather than left
        // over from the previous track.
        if (result != null) {
            this.this$0.trackArtist = result.artist;
            this.this$0.trackAlbum = result.album;
            this.this$0.trackYear = result.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        // Every field is assigned before setTrackInfoDialogValues is called, and the lookup is
        // cancelled before dialog 2 is shown.
        this.this$0.setTrackInfoDialogValues();
        this.this$0.showingTrackInfo = true;
        this.this$0.cancelTrackInfoLookup();
        this.this$0.showDialog(2);
    }
}
