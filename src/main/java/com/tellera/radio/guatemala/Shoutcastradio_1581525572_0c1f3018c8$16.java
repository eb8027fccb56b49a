/*
 * Fills the owner's track fields when track info for one AudioItem arrives. Title and URL always
 * come from the item. Artist, album and genre come from trackInfo, or are empty strings when it is
 * null, and the comment is always cleared. Dialog 3 is removed first, and dialog 2 is shown last,
 * after trackInfoReady is set.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525572_0c1f3018c8$16
  implements TrackInfoCallback
{
  final Shoutcastradio_1581525572_0c1f3018c8 owner;
  final AudioItem item;

  Shoutcastradio_1581525572_0c1f3018c8$16(Shoutcastradio_1581525572_0c1f3018c8 activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    Shoutcastradio_1581525572_0c1f3018c8.access$5200(owner);
    owner.trackTitle = item.title;
    if (trackInfo != null)
    {
      owner.trackArtist = trackInfo.artist;
      owner.trackAlbum = trackInfo.album;
      owner.trackGenre = trackInfo.genre;
    }
    else
    {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackGenre = "";
    }
    owner.trackComment = "";
    owner.trackUrl = item.url;
    Shoutcastradio_1581525572_0c1f3018c8.access$5000(owner);
    // Set only after every track field has been written.
    owner.trackInfoReady = true;
    Shoutcastradio_1581525572_0c1f3018c8.access$5400(owner);
    owner.showDialog(2);
  }
}
