/*
 * Closes dialog 3, fills the activity's track-info fields from the item and the TrackInfo it is
 * given, and shows dialog 2. The item supplies the title and description and the TrackInfo
 * supplies artist, album and genre; the comment is always cleared.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525564_8c239c5b56$16
  implements TrackInfoCallback
{
  final com.tellera.radio.guatemala.Shoutcastradio_1581525564_8c239c5b56 activity;
  final AudioItem item;
  
  Shoutcastradio_1581525564_8c239c5b56$16(com.tellera.radio.guatemala.Shoutcastradio_1581525564_8c239c5b56 paramShoutcastradio_1581525564_8c239c5b56, AudioItem paramAudioItem)
  {
    this.activity = paramShoutcastradio_1581525564_8c239c5b56;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    Shoutcastradio_1581525564_8c239c5b56.access$5200(this.activity);
    this.activity.infoTitle = this.item.title;
    // A null TrackInfo still opens the dialog, with artist, album and genre blanked so values from
    // an earlier track do not show.
    if (paramTrackInfo != null)
    {
      this.activity.infoArtist = paramTrackInfo.artist;
      this.activity.infoAlbum = paramTrackInfo.album;
      this.activity.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
    }
    this.activity.infoComment = "";
    this.activity.infoDescription = this.item.description;
    Shoutcastradio_1581525564_8c239c5b56.access$5000(this.activity);
    // trackInfoShown is set and the activity updated before dialog 2 opens.
    this.activity.trackInfoShown = true;
    Shoutcastradio_1581525564_8c239c5b56.access$5400(this.activity);
    this.activity.showDialog(2);
  }
}
