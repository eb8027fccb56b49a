/*
 * Given track info for one audio item, this callback closes dialog 3, copies the item's name and
 * URL and the track's artist, album and genre into TunerService, and then shows dialog 2.
 */
package com.tellera.radio.guatemala;

final class TunerService$16 implements TrackInfoCallback {
  final TunerService this$0;
  final AudioItem val$item;

  TunerService$16(TunerService tunerService, AudioItem item)
  {
    this$0 = tunerService;
    val$item = item;
  }

  @Override
  public final void run(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    TunerService.access$5200(this$0);
    this$0.itemName = val$item.name;
    // A null trackInfo blanks artist, album and genre, so values from an earlier track are not
    // shown.
    if (trackInfo != null)
    {
      this$0.trackArtist = trackInfo.artist;
      this$0.trackAlbum = trackInfo.album;
      this$0.trackGenre = trackInfo.genre;
    }
    else
    {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackGenre = "";
    }
    this$0.trackComment = "";
    this$0.itemUrl = val$item.url;
    TunerService.access$5000(this$0);
    this$0.infoShown = true;
    TunerService.access$5400(this$0);
    this$0.showDialog(2);
  }
}
