/*
 * Runnable that shows the same track panel and dialog 2 as the TrackInfo callback does for a null
 * result: title and description come from the AudioItem, and artist, album, year and the remaining
 * field are set to empty strings.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525567_69fe4fffba$17
  implements Runnable
{
  final Shoutcastradio_1581525567_69fe4fffba activity;
  final AudioItem item;

  Shoutcastradio_1581525567_69fe4fffba$17(Shoutcastradio_1581525567_69fe4fffba paramShoutcastradio_1581525567_69fe4fffba, AudioItem paramAudioItem)
  {
    this.activity = paramShoutcastradio_1581525567_69fe4fffba;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    this.activity.refreshTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.showTrackInfoPanel();
    this.activity.showDialog(2);
  }
}
