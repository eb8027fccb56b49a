/*
 * Shows dialog 2 with details built only from the AudioItem. It removes dialog 3, takes the title
 * and description from the item and leaves artist, album, genre and comment empty. The steps run
 * in the same order as in the TrackInfoCallback when it gets a null TrackInfo.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525562_bb067d8663$17
  implements Runnable
{
  final Shoutcastradio_1581525562_bb067d8663 activity;
  final AudioItem item;

  Shoutcastradio_1581525562_bb067d8663$17(Shoutcastradio_1581525562_bb067d8663 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Shoutcastradio_1581525562_bb067d8663.access$5200(this.activity);
    this.activity.detailsTitle = this.item.title;
    this.activity.detailsArtist = "";
    this.activity.detailsAlbum = "";
    this.activity.detailsGenre = "";
    this.activity.detailsComment = "";
    this.activity.detailsDescription = this.item.description;
    Shoutcastradio_1581525562_bb067d8663.access$5000(this.activity);
    this.activity.detailsRequested = true;
    Shoutcastradio_1581525562_bb067d8663.access$5400(this.activity);
    this.activity.showDialog(2);
  }
}
