/*
 * Fills the activity's info fields for one AudioItem without any track info, then shows dialog 2,
 * taking the same steps as the track-info callback but with artist, track, album and comment all
 * blank.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525563_773b5cddac$17 implements Runnable {

   final Shoutcastradio_1581525563_773b5cddac this$0;
   final AudioItem val$item;

   Shoutcastradio_1581525563_773b5cddac$17(Shoutcastradio_1581525563_773b5cddac activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Shoutcastradio_1581525563_773b5cddac.access$5200(this.this$0);
      // Only title and description carry data, both taken from the item.
      this.this$0.infoTitle = this.val$item.title;
      this.this$0.infoArtist = "";
      this.this$0.infoTrack = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoComment = "";
      this.this$0.infoDescription = this.val$item.description;
      Shoutcastradio_1581525563_773b5cddac.access$5000(this.this$0);
      this.this$0.infoDialogShown = true;
      Shoutcastradio_1581525563_773b5cddac.access$5400(this.this$0);
      this.this$0.showDialog(2);
   }
}
