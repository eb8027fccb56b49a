/*
 * Receives the outcome of resolving one audio item's track: a resolved result is passed, together
 * with that item, to a static helper on the outer activity.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525565_f527a3cd37$15
  implements TrackResolver.ResolveListener
{
  final Shoutcastradio_1581525565_f527a3cd37 this$0;
  final AudioItem val$a;

  Shoutcastradio_1581525565_f527a3cd37$15(Shoutcastradio_1581525565_f527a3cd37 activity, AudioItem item)
  {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void onError(String path, int errorCode)
  {
    // Only error codes -3 and -1 store the failing path on the activity; any other code is
    // ignored.
    if ((errorCode == -3) || (errorCode == -1))
      this.this$0.filePath = path;
  }

  @Override
  public final void onResolved(TrackInfo2 trackInfo)
  {
    Shoutcastradio_1581525565_f527a3cd37.access$3100(this.this$0, this.val$a, trackInfo);
  }
}
