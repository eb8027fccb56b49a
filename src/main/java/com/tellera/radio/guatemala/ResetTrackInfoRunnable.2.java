/*
 * Does the same field reset and dialog switch as the track info callback, but with no TrackInfo.
 * Title and description come from the item, and every other track field becomes an empty string.
 * As a Runnable, it can be posted to run later.
 */
package com.tellera.radio.guatemala;

final class ResetTrackInfoRunnable implements Runnable {
      final Shoutcastradio_1581525572_3bc599c108 activity;
      AudioItem item;

      ResetTrackInfoRunnable(Shoutcastradio_1581525572_3bc599c108 activity, AudioItem item) {
         this.activity = activity;
         this.item = item;
      }

      @Override
      public final void run() {
         activity.removeDialog(3);
         activity.clearTrackInfo();
         activity.trackTitle = item.title;
         activity.trackArtist = "";
         activity.trackAlbum = "";
         activity.trackGenre = "";
         activity.trackComment = "";
         activity.trackDescription = item.description;
         activity.doAlbum();
         activity.showingTrackInfo = true;
         activity.updateTrackInfoView();
         activity.showDialog(2);
      }
   }
