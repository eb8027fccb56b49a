/*
 * Callback that fills the outer object's info fields from the captured AudioItem and the loaded
 * TrackInfo, then removes dialog 3 and shows dialog 2.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525574_99dd4079a6$16 implements TrackInfoCallback {
 final Shoutcastradio_1581525574_99dd4079a6 this$0;
 final AudioItem val$audioItem;
 
 Shoutcastradio_1581525574_99dd4079a6$16(Shoutcastradio_1581525574_99dd4079a6 this$0, AudioItem val) {
  this.this$0 = this$0;
  this.val$audioItem = val;
 }
 
 @Override
 public final void onTrackInfoLoaded(TrackInfo trackInfo) {
  this.this$0.removeDialog(3);
  Shoutcastradio_1581525574_99dd4079a6.access$5200(this.this$0);
  {
   this.this$0.infoTitle = this.val$audioItem.title;
   // A null trackInfo still opens the dialog, with artist, album and genre set to empty strings so
   // no values from an earlier track remain.
   if (trackInfo != null) {
    this.this$0.infoArtist = trackInfo.artist;
    this.this$0.infoAlbum = trackInfo.album;
    this.this$0.infoGenre = trackInfo.genre;
   } else {
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoGenre = "";
   }
   this.this$0.infoComment = "";
   this.this$0.infoLocation = this.val$audioItem.location;
  }
  // Every info field is assigned before access$5000, showingTrackInfo and showDialog(2) run.
  Shoutcastradio_1581525574_99dd4079a6.access$5000(this.this$0);
  this.this$0.showingTrackInfo = true;
  Shoutcastradio_1581525574_99dd4079a6.access$5400(this.this$0);
  this.this$0.showDialog(2);
 }
}
