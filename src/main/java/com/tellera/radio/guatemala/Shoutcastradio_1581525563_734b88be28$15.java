/*
 * Listener that passes a resolved track for the captured audio item on to the activity, and on
 * error stores the message only for certain codes.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525563_734b88be28$15
  implements TrackResolver.ResolveListener
{
  final Shoutcastradio_1581525563_734b88be28 this$0;
  final AudioItem val$item;
  
  Shoutcastradio_1581525563_734b88be28$15(Shoutcastradio_1581525563_734b88be28 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void onResolved(TrackInfo2 trackInfo)
  {
    Shoutcastradio_1581525563_734b88be28.access$3100(this$0, val$item, trackInfo);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Error codes other than -3 and -1 leave resolveError unchanged, keeping any earlier message.
    if ((code == -3) || (code == -1)) {
      this$0.resolveError = message;
    }
  }
}
