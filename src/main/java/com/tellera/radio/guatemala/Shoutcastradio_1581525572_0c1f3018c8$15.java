/*
 * Passes a resolve result for one AudioItem back to its owning
 * Shoutcastradio_1581525572_0c1f3018c8: onResolved hands the item and the track info to
 * access$3100, while onError stores the message in lastErrorMessage only for codes -3 and -1 and
 * ignores every other code.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525572_0c1f3018c8$15
  implements TrackResolver.ResolveListener
{
  final Shoutcastradio_1581525572_0c1f3018c8 owner;
  final AudioItem item;

  Shoutcastradio_1581525572_0c1f3018c8$15(Shoutcastradio_1581525572_0c1f3018c8 activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }

  @Override
  public final void onResolved(TrackInfo2 trackInfo)
  {
    Shoutcastradio_1581525572_0c1f3018c8.access$3100(owner, item, trackInfo);
  }

  @Override
  public final void onError(String message, int code)
  {
    if ((code == -3) || (code == -1))
      owner.lastErrorMessage = message;
  }
}
