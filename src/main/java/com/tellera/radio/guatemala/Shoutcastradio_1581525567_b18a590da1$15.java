/*
 * Receives the outcome of resolving one audio item. A resolved track's info goes to a helper on
 * the outer object together with that item. Only errors with code -3 or -1 store their message in
 * resolveErrorMessage, and any other code is ignored.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525567_b18a590da1$15 implements TrackResolver.ResolveListener {
  Shoutcastradio_1581525567_b18a590da1$15(Shoutcastradio_1581525567_b18a590da1 outer, AudioItem item)
  {
    this$0 = outer;
    val$item = item;
  }

  @Override
  public final void onResolved(TrackInfo2 info) {
    Shoutcastradio_1581525567_b18a590da1.access$3100(this$0, val$item, info);
  }

  @Override
  public final void onError(String message, int code) {
    if ((code != -3) && (code != -1))
      return;
    this$0.resolveErrorMessage = message;
  }

  final Shoutcastradio_1581525567_b18a590da1 this$0;
  final AudioItem val$item;
}
