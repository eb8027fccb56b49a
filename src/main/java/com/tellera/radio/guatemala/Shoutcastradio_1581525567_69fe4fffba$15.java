/*
 * Resolve listener that passes the resolved details, together with the AudioItem it was created
 * for, to the activity's showTrackInfo; on error it stores the error text in lastBadHtml only when
 * the code is -3 or -1 and ignores every other code.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525567_69fe4fffba$15
  implements TrackResolver.ResolveListener
{
  final Shoutcastradio_1581525567_69fe4fffba activity;
  final AudioItem item;

  Shoutcastradio_1581525567_69fe4fffba$15(Shoutcastradio_1581525567_69fe4fffba paramShoutcastradio_1581525567_69fe4fffba, AudioItem paramAudioItem)
  {
    this.activity = paramShoutcastradio_1581525567_69fe4fffba;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResolved(TrackDetails paramTrackDetails)
  {
    this.activity.showTrackInfo(this.item, paramTrackDetails);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastBadHtml = paramString;
  }
}
