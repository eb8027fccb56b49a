/*
 * Fills the activity's info fields for one AudioItem when track info arrives, then shows dialog 2;
 * dialog 3 is removed first, title and description come from the item, and artist, track and album
 * come from the info.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525563_773b5cddac$16 implements TrackInfoCallback {

   final Shoutcastradio_1581525563_773b5cddac this$0;
   final AudioItem val$item;

   Shoutcastradio_1581525563_773b5cddac$16(Shoutcastradio_1581525563_773b5cddac activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      com.tellera.radio.guatemala.Shoutcastradio_1581525563_773b5cddac.access$5200(this.this$0);
      this.this$0.infoTitle = this.val$item.title;
      // A null trackInfo blanks artist, track and album instead of failing; the comment field is
      // cleared in both cases.
      if(trackInfo != null) {
         this.this$0.infoArtist = trackInfo.artist;
         this.this$0.infoTrack = trackInfo.title;
         this.this$0.infoAlbum = trackInfo.album;
      } else {
         this.this$0.infoArtist = "";
         this.this$0.infoTrack = "";
         this.this$0.infoAlbum = "";
      }

      this.this$0.infoComment = "";
      this.this$0.infoDescription = this.val$item.description;
      com.tellera.radio.guatemala.Shoutcastradio_1581525563_773b5cddac.access$5000(this.this$0);
      this.this$0.infoDialogShown = true;
      com.tellera.radio.guatemala.Shoutcastradio_1581525563_773b5cddac.access$5400(this.this$0);
      this.this$0.showDialog(2);
   }
}
