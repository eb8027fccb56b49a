/*
 * Fills the outer activity's info fields for one item with only its station name and URL, leaving
 * artist, title, album and comment blank, then shows dialog 2 after removing dialog 3.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525567_b18a590da1$17 implements Runnable {
  Shoutcastradio_1581525567_b18a590da1$17(Shoutcastradio_1581525567_b18a590da1 outer, AudioItem item)
  {
    this$0 = outer;
    val$item = item;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Shoutcastradio_1581525567_b18a590da1.access$5200(this$0);
    // Same outcome as a null result in the TrackInfoCallback.
    this$0.infoStationName = val$item.name;
    this$0.infoArtist = "";
    this$0.infoTitle = "";
    this$0.infoAlbum = "";
    this$0.infoComment = "";
    this$0.infoStationUrl = val$item.url;
    Shoutcastradio_1581525567_b18a590da1.access$5000(this$0);
    // The flag and helper calls come in the same order as in the track-info callback.
    this$0.trackInfoShown = true;
    Shoutcastradio_1581525567_b18a590da1.access$5400(this$0);
    this$0.showDialog(2);
  }

  final Shoutcastradio_1581525567_b18a590da1 this$0;
  final AudioItem val$item;
}
