/*
 * Fills the outer activity's track-info fields for an item without metadata and then shows dialog
 * 2. Title and URL come from the item, and artist, album, genre and comment are blanked.
 */
package com.tellera.radio.guatemala;

final class ShowTrackInfoRunnable implements Runnable {
    ShowTrackInfoRunnable(Shoutcastradio_1581525572_b297a6ca50 shoutcastradio_1581525572_b297a6ca50, AudioItem audioItem) {
        this.outer = shoutcastradio_1581525572_b297a6ca50;
        this.item = audioItem;
    }
    @Override
    public final void run() {
       // 关闭对话框
        outer.removeDialog(3);
	    Shoutcastradio_1581525572_b297a6ca50.access$5200(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoUrl = item.url;
        Shoutcastradio_1581525572_b297a6ca50.access$5000(outer);
        // The flag is set before the outer helper call and showDialog, so both run with it already
        // true.
        outer.showingTrackInfo = true;
        Shoutcastradio_1581525572_b297a6ca50.access$5400(outer);
	    outer.showDialog(2);
    }

    final Shoutcastradio_1581525572_b297a6ca50 outer;


    final AudioItem item;
}
