/*
 * Handles the result of resolving track info for one AudioItem: a resolved TrackInfo2 goes to the
 * activity together with that item, and only error codes -3 and -1 store the message on the
 * activity.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525572_8c9a562a13$15
  implements TrackInfoResolver.ResolveListener
{
  final Shoutcastradio_1581525572_8c9a562a13 this$0;
  final AudioItem val$item;
  
  Shoutcastradio_1581525572_8c9a562a13$15(Shoutcastradio_1581525572_8c9a562a13 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void onResolved(TrackInfo2 trackInfo)
  {
    Shoutcastradio_1581525572_8c9a562a13.access$3100(this$0, val$item, trackInfo);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Any other error code is ignored, so trackInfoError keeps its earlier value.
    if ((code == -3) || (code == -1)) {
      this$0.trackInfoError = message;
    }
  }
}
