/*
 * Shows dialog 2 for the captured item with only its title and URL, clearing artist, album, genre
 * and comment; the steps match the null-TrackInfo path of RadioActivity$16.
 */
package com.tellera.radio.guatemala;

final class RadioActivity$17 implements Runnable {
  final RadioActivity this$0;
  final AudioItem val$item;

  RadioActivity$17(RadioActivity activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    RadioActivity.access$5200(this.this$0);
    this.this$0.trackTitle = this.val$item.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackGenre = "";
    this.this$0.trackComment = "";
    this.this$0.trackUrl = this.val$item.url;
    RadioActivity.access$5000(this.this$0);
    this.this$0.trackInfoShown = true;
    RadioActivity.access$5400(this.this$0);
    this.this$0.showDialog(2);
  }
}
