/*
 * Closes dialog 3, fills TunerService's item fields from one audio item with every track field
 * blank, and shows dialog 2; these are the same steps TunerService$16 takes when it has no track
 * info.
 */
package com.tellera.radio.guatemala;

final class TunerService$17
  implements Runnable
{
  final TunerService this$0;
  final AudioItem val$item;

  TunerService$17(TunerService tunerService, AudioItem item)
  {
    this$0 = tunerService;
    val$item = item;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    TunerService.access$5200(this$0);
    this$0.itemName = val$item.name;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackGenre = "";
    this$0.trackComment = "";
    this$0.itemUrl = val$item.url;
    TunerService.access$5000(this$0);
    this$0.infoShown = true;
    TunerService.access$5400(this$0);
    this$0.showDialog(2);
  }
}
