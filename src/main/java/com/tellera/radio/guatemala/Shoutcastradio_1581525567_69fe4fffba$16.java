/*
 * Track-info callback that removes dialog 3, rebuilds the activity's track fields from its
 * AudioItem and the received TrackInfo, then refreshes the view, shows the panel and opens dialog
 * 2.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525567_69fe4fffba$16
  implements TrackInfoCallback
{
  final Shoutcastradio_1581525567_69fe4fffba activity;
  final AudioItem item;

  Shoutcastradio_1581525567_69fe4fffba$16(Shoutcastradio_1581525567_69fe4fffba paramShoutcastradio_1581525567_69fe4fffba, AudioItem paramAudioItem)
  {
    this.activity = paramShoutcastradio_1581525567_69fe4fffba;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    this.activity.trackTitle = this.item.title;
    // A null TrackInfo is accepted: artist, album and year are then set to empty strings.
    if (paramTrackInfo != null)
    {
      this.activity.trackArtist = paramTrackInfo.artist;
      this.activity.trackAlbum = paramTrackInfo.album;
      this.activity.trackYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    }
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    // The refresh runs after every field has been set, so it sees the complete new values.
    this.activity.refreshTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.showTrackInfoPanel();
    this.activity.showDialog(2);
  }
}
