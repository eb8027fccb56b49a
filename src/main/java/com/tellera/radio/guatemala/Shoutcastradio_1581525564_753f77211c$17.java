/*
 * Runnable that shows dialog 2 for one AudioItem with every track field empty. It takes the same
 * steps as the track-info callback does for a null result: it dismisses dialog 3, stores the
 * item's title and link, and sets trackInfoShown.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525564_753f77211c$17
  implements Runnable
{
  final Shoutcastradio_1581525564_753f77211c activity;
  final AudioItem item;

  Shoutcastradio_1581525564_753f77211c$17(Shoutcastradio_1581525564_753f77211c paramShoutcastradio_1581525564_753f77211c, AudioItem paramAudioItem)
  {
    this.activity = paramShoutcastradio_1581525564_753f77211c;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // The steps follow the same order as the callback, so both paths leave the activity in the
    // same state.
    this.activity.removeDialog(3);
    Shoutcastradio_1581525564_753f77211c.access$5200(this.activity);
    this.activity.itemTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackTitle = "";
    this.activity.trackAlbum = "";
    this.activity.trackNotes = "";
    this.activity.itemLink = this.item.link;
    Shoutcastradio_1581525564_753f77211c.access$5000(this.activity);
    this.activity.trackInfoShown = true;
    Shoutcastradio_1581525564_753f77211c.access$5400(this.activity);
    this.activity.showDialog(2);
  }
}
