/*
 * Listener that forwards a TrackResolver's results for one AudioItem to the owning activity: a
 * resolved track goes to access$3100 along with that item, and some messages are kept on the
 * activity.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525564_753f77211c$15 implements TrackResolver.Listener
{
  final Shoutcastradio_1581525564_753f77211c activity;
  final AudioItem item;

  Shoutcastradio_1581525564_753f77211c$15(Shoutcastradio_1581525564_753f77211c paramShoutcastradio_1581525564_753f77211c, AudioItem paramAudioItem)
  {
    this.activity = paramShoutcastradio_1581525564_753f77211c;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackResolved(TrackInfo2 paramTrackInfo2)
  {
    Shoutcastradio_1581525564_753f77211c.access$3100(this.activity, this.item, paramTrackInfo2);
  }

  @Override
  public final void onMessage(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the message in resolverMessage; other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.resolverMessage = paramString;
  }
}
