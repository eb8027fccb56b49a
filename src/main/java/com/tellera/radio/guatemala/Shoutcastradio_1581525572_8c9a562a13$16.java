/*
 * Fills the activity's info fields from a TrackInfo for one AudioItem, then removes dialog 3 and
 * shows dialog 2.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525572_8c9a562a13$16
  implements TrackInfoCallback
{
  final Shoutcastradio_1581525572_8c9a562a13 this$0;
  final AudioItem val$item;
  
  Shoutcastradio_1581525572_8c9a562a13$16(Shoutcastradio_1581525572_8c9a562a13 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    Shoutcastradio_1581525572_8c9a562a13.access$5200(this$0);
    this$0.infoItemTitle = val$item.title;
    // A null trackInfo is allowed; artist, title and album are then set to empty strings, so no
    // values from an earlier item remain.
    if (trackInfo != null)
    {
      this$0.infoArtist = trackInfo.artist;
      this$0.infoTitle = trackInfo.title;
      this$0.infoAlbum = trackInfo.album;
    }
    else
    {
      this$0.infoArtist = "";
      this$0.infoTitle = "";
      this$0.infoAlbum = "";
    }
    // The comment is cleared on every call, whatever trackInfo holds.
    this$0.infoComment = "";
    this$0.infoItemDescription = val$item.description;
    Shoutcastradio_1581525572_8c9a562a13.access$5000(this$0);
    // This flag is set before showDialog(2), so it is already true when the dialog is shown.
    this$0.infoDialogShown = true;
    Shoutcastradio_1581525572_8c9a562a13.access$5400(this$0);
    this$0.showDialog(2);
  }
}
