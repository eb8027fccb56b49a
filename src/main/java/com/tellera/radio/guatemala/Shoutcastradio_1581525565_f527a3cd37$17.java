/*
 * Runnable that finishes showing one audio item when no track info is available: it dismisses
 * dialog 3, clears artist, album, title and genre, takes the item's name and URL, then redraws and
 * shows dialog 2.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525565_f527a3cd37$17
  implements Runnable
{
  final Shoutcastradio_1581525565_f527a3cd37 this$0;
  final AudioItem val$a;

  Shoutcastradio_1581525565_f527a3cd37$17(Shoutcastradio_1581525565_f527a3cd37 activity, AudioItem item)
  {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void run()
  {
    // Same result as a null-info callback.
    this.this$0.removeDialog(3);
    this.this$0.showPlayerControls();
    this.this$0.trackName = this.val$a.name;
    this.this$0.artist = "";
    this.this$0.album = "";
    this.this$0.title = "";
    this.this$0.genre = "";
    this.this$0.trackUrl = this.val$a.url;
    this.this$0.setupView();
    this.this$0.infoLoaded = true;
    this.this$0.setTrackImage();
    this.this$0.showDialog(2);
  }
}
