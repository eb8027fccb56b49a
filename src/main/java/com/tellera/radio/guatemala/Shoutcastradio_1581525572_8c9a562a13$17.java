/*
 * Shows dialog 2 for one AudioItem without any track details, filling the activity's info fields
 * from the item's title and description only.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525572_8c9a562a13$17
  implements Runnable
{
  final Shoutcastradio_1581525572_8c9a562a13 this$0;
  final AudioItem val$item;
  
  Shoutcastradio_1581525572_8c9a562a13$17(Shoutcastradio_1581525572_8c9a562a13 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void run()
  {
    // removeDialog both dismisses dialog 3 and discards its saved state, so a later showDialog(3)
    // builds it again.
    this$0.removeDialog(3);
    Shoutcastradio_1581525572_8c9a562a13.access$5200(this$0);
    // The same field values as the null-trackInfo case of the TrackInfoCallback.
    this$0.infoItemTitle = val$item.title;
    this$0.infoArtist = "";
    this$0.infoTitle = "";
    this$0.infoAlbum = "";
    this$0.infoComment = "";
    this$0.infoItemDescription = val$item.description;
    Shoutcastradio_1581525572_8c9a562a13.access$5000(this$0);
    // The flag is set before showDialog(2), so it is already true when the dialog is shown.
    this$0.infoDialogShown = true;
    Shoutcastradio_1581525572_8c9a562a13.access$5400(this$0);
    this$0.showDialog(2);
  }
}
