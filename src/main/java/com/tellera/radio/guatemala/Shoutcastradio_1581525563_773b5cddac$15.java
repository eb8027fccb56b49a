/*
 * Listener bound to one AudioItem: a resolved track is passed with that item to an activity
 * helper, and status messages are kept only for two codes.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525563_773b5cddac$15 implements TrackResolver.ResolveListener {

   final Shoutcastradio_1581525563_773b5cddac this$0;
   final AudioItem val$item;

   Shoutcastradio_1581525563_773b5cddac$15(Shoutcastradio_1581525563_773b5cddac activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onResolved(ResolvedTrack track) {
      com.tellera.radio.guatemala.Shoutcastradio_1581525563_773b5cddac.access$3100(this.this$0, this.val$item, track);
   }

   @Override
   public final void onStatus(String message, int code) {
      // Only codes -3 and -1 store the message in resolveMessage; any other code is ignored.
      if(code == -3 || code == -1) {
         this.this$0.resolveMessage = message;
      }

   }
}
