/*
 * Track-info callback that closes dialog 3, fills the activity's info fields from the result and
 * the captured item, marks track info as showing, then opens dialog 2.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525563_734b88be28$16
  implements TrackInfoCallback
{
  final Shoutcastradio_1581525563_734b88be28 this$0;
  final AudioItem val$item;

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this$0.removeDialog(3);
    Shoutcastradio_1581525563_734b88be28.access$5200(this$0);
    this$0.infoItemTitle = val$item.title;
    String artist;
    String title;
    String album;
    // A null result blanks artist, title and album, so values from an earlier track never carry
    // over.
    if (trackInfo != null)
    {
      artist = trackInfo.artist;
      this$0.infoArtist = artist;
      title = trackInfo.title;
      this$0.infoTitle = title;
      album = trackInfo.album;
      this$0.infoAlbum = album;
    }
    else
    {
      artist = "";
      this$0.infoArtist = artist;
      title = "";
      this$0.infoTitle = title;
      album = "";
      this$0.infoAlbum = album;
    }
    // The comment is cleared on every call, whatever the result holds.
    this$0.infoComment = "";
    this$0.infoItemDescription = val$item.description;
    Shoutcastradio_1581525563_734b88be28.access$5000(this$0);
    this$0.showingTrackInfo = true;
    Shoutcastradio_1581525563_734b88be28.access$5400(this$0);
    this$0.showDialog(2);
  }
  
  Shoutcastradio_1581525563_734b88be28$16(Shoutcastradio_1581525563_734b88be28 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
}
