/*
 * Fills the outer activity's track fields for one audio item from a track-info callback, then
 * rebuilds the view and swaps dialog 3 for dialog 2.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525565_f527a3cd37$16
  implements TrackInfoCallback
{
  final Shoutcastradio_1581525565_f527a3cd37 this$0;
  final AudioItem val$a;

  Shoutcastradio_1581525565_f527a3cd37$16(Shoutcastradio_1581525565_f527a3cd37 activity, AudioItem item)
  {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.showPlayerControls();
    this.this$0.trackName = this.val$a.name;
    // A null info still completes the display: artist, album and title become empty strings
    // instead of keeping the previous track's values.
    if (trackInfo != null)
    {
      this.this$0.artist = trackInfo.artist;
      this.this$0.album = trackInfo.album;
      this.this$0.title = trackInfo.title;
    }
    else
    {
      this.this$0.artist = "";
      this.this$0.album = "";
      this.this$0.title = "";
    }
    this.this$0.genre = "";
    this.this$0.trackUrl = this.val$a.url;
    this.this$0.setupView();
    this.this$0.infoLoaded = true;
    this.this$0.setTrackImage();
    this.this$0.showDialog(2);
  }
}
