/*
 * Fills the activity's track fields for one AudioItem when track info arrives, then shows the info
 * dialog. The title and description always come from the item. Artist, album and genre come from
 * the TrackInfo, or become empty strings when it is null. The order matters: dialog 3 is removed
 * and the fields are cleared first, doAlbum and updateTrackInfoView then run on the new values,
 * and dialog 2 is shown last.
 */
package com.tellera.radio.guatemala;

final class ItemTrackInfoCallback implements TrackInfoCallback {
      final Shoutcastradio_1581525572_3bc599c108 activity;
      AudioItem item;

      ItemTrackInfoCallback(Shoutcastradio_1581525572_3bc599c108 activity, AudioItem item) {
         this.activity = activity;
         this.item = item;
      }

      @Override
      public final void onTrackInfo(TrackInfo track) {
         activity.removeDialog(3);
         activity.clearTrackInfo();
         activity.trackTitle = item.title;
         if (track != null) {
            activity.trackArtist = track.artist;
            activity.trackAlbum = track.album;
            activity.trackGenre = track.genre;
         }
         else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
         }
         activity.trackComment = "";
         activity.trackDescription = item.description;
         activity.doAlbum();
         activity.showingTrackInfo = true;
         activity.updateTrackInfoView();
         activity.showDialog(2);
      }
   }
