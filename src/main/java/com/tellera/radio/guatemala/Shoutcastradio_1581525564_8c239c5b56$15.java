/*
 * Passes a track resolution for one AudioItem back to the activity: a resolved track goes to an
 * activity helper together with the item, and a status of -3 or -1 stores its message as the
 * activity's resolveError.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525564_8c239c5b56$15
  implements TrackResolver.ResolveListener
{
  final com.tellera.radio.guatemala.Shoutcastradio_1581525564_8c239c5b56 activity;
  final AudioItem item;
  
  Shoutcastradio_1581525564_8c239c5b56$15(com.tellera.radio.guatemala.Shoutcastradio_1581525564_8c239c5b56 paramShoutcastradio_1581525564_8c239c5b56, AudioItem paramAudioItem)
  {
    this.activity = paramShoutcastradio_1581525564_8c239c5b56;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onResolved(TrackInfo2 paramTrackInfo2)
  {
    Shoutcastradio_1581525564_8c239c5b56.access$3100(this.activity, this.item, paramTrackInfo2);
  }
  
  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Any other status code leaves resolveError as it is.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.activity.resolveError = paramString;
    }
  }
}
