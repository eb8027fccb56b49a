/*
 * Resolve listener for the captured AudioItem: it passes a resolved TrackInfo2 to access$3100 and
 * records some errors in resolveError.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525574_99dd4079a6$15 implements ItemResolver.ResolveListener {
 final Shoutcastradio_1581525574_99dd4079a6 this$0;
 final AudioItem val$audioItem;
 
 Shoutcastradio_1581525574_99dd4079a6$15(Shoutcastradio_1581525574_99dd4079a6 this$0, AudioItem val) {
  this.this$0 = this$0;
  this.val$audioItem = val;
 }
 
 @Override
 public final void onItemResolved(TrackInfo2 ti) {
  Shoutcastradio_1581525574_99dd4079a6.access$3100(this.this$0, this.val$audioItem, ti);
 }
 
 @Override
 public final void onError(String message, int errorCode) {
  // Only codes -3 and -1 overwrite resolveError; any other code leaves its earlier value as it
  // was.
  if (errorCode == -3 || errorCode == -1) {
   this.this$0.resolveError = message;
  }
 }
}
