/*
 * When track info arrives for one station item, removes dialog 3, fills the outer activity's info
 * fields from the item and the result, and shows dialog 2.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525567_b18a590da1$16 implements TrackInfoCallback {
  Shoutcastradio_1581525567_b18a590da1$16(Shoutcastradio_1581525567_b18a590da1 outer, AudioItem item)
  {
    this$0 = outer;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    this$0.removeDialog(3);
    Shoutcastradio_1581525567_b18a590da1.access$5200(this$0);
    this$0.infoStationName = val$item.name;
    // A null result blanks artist, title and album instead of keeping the previous values, and the
    // comment is blank in both cases.
    if (info != null) {
      this$0.infoArtist = info.artist;
      this$0.infoTitle = info.title;
      this$0.infoAlbum = info.album;
    }
    else {
      this$0.infoArtist = "";
      this$0.infoTitle = "";
      this$0.infoAlbum = "";
    }
    this$0.infoComment = "";
    this$0.infoStationUrl = val$item.url;
    Shoutcastradio_1581525567_b18a590da1.access$5000(this$0);
    // All info fields are assigned before the helper calls and showDialog run.
    this$0.trackInfoShown = true;
    Shoutcastradio_1581525567_b18a590da1.access$5400(this$0);
    this$0.showDialog(2);
  }

  final Shoutcastradio_1581525567_b18a590da1 this$0;
  final AudioItem val$item;
}
