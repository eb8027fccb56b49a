/*
 * Runs the same dialog steps as TrackInfoCallback but without track info: it removes dialog 3,
 * fills only the title and URL from the item, blanks artist, song, album and comment, sets
 * trackDialogShown and then shows dialog 2.
 */
package com.tellera.radio.guatemala;

final class TrackInfoUpdater implements Runnable {
    final Shoutcastradio_1581525566_78a0464909 outer;
    final AudioItem item;

    TrackInfoUpdater(Shoutcastradio_1581525566_78a0464909 activity, AudioItem audioItem) {
        super();
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
    	outer.removeDialog(3);
    	Shoutcastradio_1581525566_78a0464909.access$5200(outer);
    	outer.dialogTitle = item.title;
		outer.dialogArtist = "";
		outer.dialogSong = "";
		outer.dialogAlbum = "";
    	outer.dialogComment = "";
    	outer.dialogUrl = item.url;
        Shoutcastradio_1581525566_78a0464909.access$5000(outer);
        outer.trackDialogShown = true;
        Shoutcastradio_1581525566_78a0464909.access$5400(outer);
    	outer.showDialog(2);
   }
}
