/*
 * Shows the track-info dialog using only the item's title and description, blanking artist, album,
 * genre and comment. The steps and their order match the TrackInfo callback when it gets null
 * info, so both paths leave the activity in the same state.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525564_8c239c5b56$17
  implements Runnable
{
  final com.tellera.radio.guatemala.Shoutcastradio_1581525564_8c239c5b56 activity;
  final AudioItem item;
  
  Shoutcastradio_1581525564_8c239c5b56$17(com.tellera.radio.guatemala.Shoutcastradio_1581525564_8c239c5b56 paramShoutcastradio_1581525564_8c239c5b56, AudioItem paramAudioItem)
  {
    this.activity = paramShoutcastradio_1581525564_8c239c5b56;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Shoutcastradio_1581525564_8c239c5b56.access$5200(this.activity);
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoGenre = "";
    this.activity.infoComment = "";
    this.activity.infoDescription = this.item.description;
    Shoutcastradio_1581525564_8c239c5b56.access$5000(this.activity);
    // Marked as shown before dialog 2 opens, the same order as the callback path.
    this.activity.trackInfoShown = true;
    Shoutcastradio_1581525564_8c239c5b56.access$5400(this.activity);
    this.activity.showDialog(2);
  }
}
