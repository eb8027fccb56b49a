/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the AudioItem's title and location.
 * It matches the null-TrackInfo path of the $16 callback.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525574_99dd4079a6$17 implements Runnable {
 final Shoutcastradio_1581525574_99dd4079a6 this$0;
 final AudioItem val$audioItem;
 
 Shoutcastradio_1581525574_99dd4079a6$17(Shoutcastradio_1581525574_99dd4079a6 this$0, AudioItem val) {
  this.this$0 = this$0;
  this.val$audioItem = val;
 }
 
 @Override
 public final void run() {
  this.this$0.removeDialog(3);
  Shoutcastradio_1581525574_99dd4079a6.access$5200(this.this$0);
  {
   // Every field is set, even to empty strings, so nothing from an earlier track shows in the
   // dialog.
   this.this$0.infoTitle = this.val$audioItem.title;
   this.this$0.infoArtist = "";
   this.this$0.infoAlbum = "";
   this.this$0.infoGenre = "";
   this.this$0.infoComment = "";
   this.this$0.infoLocation = this.val$audioItem.location;
  }
  Shoutcastradio_1581525574_99dd4079a6.access$5000(this.this$0);
  this.this$0.showingTrackInfo = true;
  Shoutcastradio_1581525574_99dd4079a6.access$5400(this.this$0);
  this.this$0.showDialog(2);
 }
}
