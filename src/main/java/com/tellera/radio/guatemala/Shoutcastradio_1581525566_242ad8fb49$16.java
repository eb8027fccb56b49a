/*
 * Fills the activity's info fields for one audio item from fetched track info, then marks the info
 * dialog as requested and shows dialog 2.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525566_242ad8fb49$16
    implements TrackInfoCallback
{

    final Shoutcastradio_1581525566_242ad8fb49 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before the fields change, so it is gone by the time dialog 2 opens.
        this$0.removeDialog(3);
        Shoutcastradio_1581525566_242ad8fb49.access$5200(this$0);
        this$0.infoName = val$item.name;
        // A null result still leads to the dialog. Artist, title and album become empty strings
        // rather than null.
        if(trackInfo != null)
        {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoTitle = trackInfo.title;
            this$0.infoAlbum = trackInfo.album;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoTitle = "";
            this$0.infoAlbum = "";
        }
        // The comment is cleared and the URL comes from the item in both branches, whatever the
        // track info held.
        this$0.infoComment = "";
        this$0.infoUrl = val$item.url;
        Shoutcastradio_1581525566_242ad8fb49.access$5000(this$0);
        this$0.infoDialogRequested = true;
        Shoutcastradio_1581525566_242ad8fb49.access$5400(this$0);
        this$0.showDialog(2);
    }

    Shoutcastradio_1581525566_242ad8fb49$16(Shoutcastradio_1581525566_242ad8fb49 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
}
