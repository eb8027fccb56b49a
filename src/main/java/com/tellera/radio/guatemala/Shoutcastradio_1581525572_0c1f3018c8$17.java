/*
 * Does the same as the TrackInfoCallback in $16 when it gets a null TrackInfo: dialog 3 is
 * removed, title and URL come from the item, and artist, album, genre and comment become empty
 * strings. Then trackInfoReady is set and dialog 2 is shown.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525572_0c1f3018c8$17
  implements Runnable
{
  final Shoutcastradio_1581525572_0c1f3018c8 owner;
  final AudioItem item;

  Shoutcastradio_1581525572_0c1f3018c8$17(Shoutcastradio_1581525572_0c1f3018c8 activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Shoutcastradio_1581525572_0c1f3018c8.access$5200(owner);
    owner.trackTitle = item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackGenre = "";
    owner.trackComment = "";
    owner.trackUrl = item.url;
    Shoutcastradio_1581525572_0c1f3018c8.access$5000(owner);
    owner.trackInfoReady = true;
    Shoutcastradio_1581525572_0c1f3018c8.access$5400(owner);
    owner.showDialog(2);
  }
}
