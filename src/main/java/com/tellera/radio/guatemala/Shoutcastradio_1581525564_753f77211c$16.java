/*
 * Callback that runs when track info arrives for one AudioItem: it dismisses dialog 3, fills the
 * activity's item and track fields, sets trackInfoShown and then shows dialog 2.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525564_753f77211c$16
  implements TrackInfoCallback
{
  final Shoutcastradio_1581525564_753f77211c activity;
  final AudioItem item;

  Shoutcastradio_1581525564_753f77211c$16(Shoutcastradio_1581525564_753f77211c paramShoutcastradio_1581525564_753f77211c, AudioItem paramAudioItem)
  {
    this.activity = paramShoutcastradio_1581525564_753f77211c;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    Shoutcastradio_1581525564_753f77211c.access$5200(this.activity);
    this.activity.itemTitle = this.item.title;
    // A null result still leads to dialog 2, with artist, title and album set to empty strings.
    if (paramTrackInfo != null)
    {
      this.activity.trackArtist = paramTrackInfo.artist;
      this.activity.trackTitle = paramTrackInfo.title;
      this.activity.trackAlbum = paramTrackInfo.album;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackTitle = "";
      this.activity.trackAlbum = "";
    }
    // Notes are always cleared, and the link is stored before access$5000, trackInfoShown and
    // access$5400, so the fields are set before dialog 2 opens.
    this.activity.trackNotes = "";
    this.activity.itemLink = this.item.link;
    Shoutcastradio_1581525564_753f77211c.access$5000(this.activity);
    this.activity.trackInfoShown = true;
    Shoutcastradio_1581525564_753f77211c.access$5400(this.activity);
    this.activity.showDialog(2);
  }
}
