/*
 * Fills the activity's track fields from loaded TrackInfo for the captured AudioItem, then shows
 * dialog 2 after removing dialog 3.
 */
package com.tellera.radio.guatemala;

final class RadioActivity$16 implements TrackInfoCallback {
  final RadioActivity this$0;
  final AudioItem val$item;

  RadioActivity$16(RadioActivity activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onLoaded(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    RadioActivity.access$5200(this.this$0);
    this.this$0.trackTitle = this.val$item.title;

    // A null TrackInfo still shows the dialog, with artist, album and genre set to empty strings;
    // title and URL always come from the item, and comment is always cleared.
    if (trackInfo != null)
    {
      this.this$0.trackArtist = trackInfo.artist;
      this.this$0.trackAlbum = trackInfo.album;
      this.this$0.trackGenre = trackInfo.genre;
    }
    else
    {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackGenre = "";
    }

    this.this$0.trackComment = "";
    this.this$0.trackUrl = this.val$item.url;
    RadioActivity.access$5000(this.this$0);
    this.this$0.trackInfoShown = true;
    RadioActivity.access$5400(this.this$0);
    this.this$0.showDialog(2);
  }
}
