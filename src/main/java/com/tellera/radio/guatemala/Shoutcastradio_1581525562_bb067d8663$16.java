package com.tellera.radio.guatemala;

/**
 * Fills the activity's details fields when track details arrive for an AudioItem, then swaps
 * dialog 3 for dialog 2. Title and description come from the item. Artist, album and genre come
 * from the TrackInfo, or become empty strings when it is null. The comment is always cleared.
 */
final class Shoutcastradio_1581525562_bb067d8663$16 implements TrackInfoCallback
{
    final Shoutcastradio_1581525562_bb067d8663 activity;
    final AudioItem item;

    Shoutcastradio_1581525562_bb067d8663$16(Shoutcastradio_1581525562_bb067d8663 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackDetails(TrackInfo trackInfo)
    {
        this.activity.removeDialog(3);
        Shoutcastradio_1581525562_bb067d8663.access$5200(this.activity);
        // Every details field is assigned before access$5000, the detailsRequested flag and
        // showDialog(2) run.
        this.activity.detailsTitle = this.item.title;
        if (trackInfo != null)
        {
            this.activity.detailsArtist = trackInfo.artist;
            this.activity.detailsAlbum = trackInfo.album;
            this.activity.detailsGenre = trackInfo.genre;
        }
        else
        {
            this.activity.detailsArtist = "";
            this.activity.detailsAlbum = "";
            this.activity.detailsGenre = "";
        }
        this.activity.detailsComment = "";
        this.activity.detailsDescription = this.item.description;
        Shoutcastradio_1581525562_bb067d8663.access$5000(this.activity);
        this.activity.detailsRequested = true;
        Shoutcastradio_1581525562_bb067d8663.access$5400(this.activity);
        this.activity.showDialog(2);
    }
}
