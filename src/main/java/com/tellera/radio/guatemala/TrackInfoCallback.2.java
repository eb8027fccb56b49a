/*
 * Listener that closes dialog 3 and fills the activity's info fields from the item and the
 * returned track info, then marks them ready and shows dialog 2.
 */
package com.tellera.radio.guatemala;

final class TrackInfoCallback
    implements TrackInfoListener
{

    TrackInfoCallback(Shoutcastradio_1581525566_f44bc75313 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Shoutcastradio_1581525566_f44bc75313.access$5200(activity);
        activity.infoTitle = item.title;
        // A null result still completes the dialog: artist, album and genre are set blank, so
        // values from an earlier track are overwritten.
        if(trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoGenre = trackinfo.genre;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoDetails = "";
        activity.infoSubtitle = item.subtitle;
        Shoutcastradio_1581525566_f44bc75313.access$5000(activity);
        activity.infoReady = true;
        Shoutcastradio_1581525566_f44bc75313.access$5400(activity);
        activity.showDialog(2);
    }

    final AudioItem item;
    final Shoutcastradio_1581525566_f44bc75313 activity;
}
