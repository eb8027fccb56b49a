/*
 * Callback that fills the outer activity's info fields for one item and shows dialog 2. It follows
 * the same order as ShowTrackInfoRunnable but takes artist, album and genre from the supplied
 * TrackInfo.
 */
package com.tellera.radio.guatemala;

final class TrackInfoHandler implements TrackInfoCallback {
    TrackInfoHandler(Shoutcastradio_1581525572_b297a6ca50 shoutcastradio_1581525572_b297a6ca50, AudioItem audioItem) {
        this.outer = shoutcastradio_1581525572_b297a6ca50;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
       // 关闭对话框
        outer.removeDialog(3);
        Shoutcastradio_1581525572_b297a6ca50.access$5200(outer);
        outer.infoTitle = item.title;
        // A null TrackInfo blanks artist, album and genre instead of failing. The comment is blank
        // in both cases, and title and URL always come from the item.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
	    } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoUrl = item.url;
	    Shoutcastradio_1581525572_b297a6ca50.access$5000(outer);
        outer.showingTrackInfo = true;
        Shoutcastradio_1581525572_b297a6ca50.access$5400(outer);
	    outer.showDialog(2);
    }


    final Shoutcastradio_1581525572_b297a6ca50 outer;
    final AudioItem item;
}
