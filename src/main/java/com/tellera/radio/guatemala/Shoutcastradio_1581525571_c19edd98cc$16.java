/*
 * Fills the outer instance's track info fields from the item and the fetched TrackInfo, then
 * removes dialog 3 and shows dialog 2 with them.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525571_c19edd98cc$16 implements TrackInfoCallback {
    
    Shoutcastradio_1581525571_c19edd98cc$16(Shoutcastradio_1581525571_c19edd98cc radiodroid, AudioItem audioItem)
    {
        this.outer = radiodroid;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year set to empty
        // strings rather than left at earlier values.
        if(trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.prepareTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.updateTrackInfoViews();
        outer.showDialog(2);
    }

    final Shoutcastradio_1581525571_c19edd98cc outer;
    final AudioItem item;
}
