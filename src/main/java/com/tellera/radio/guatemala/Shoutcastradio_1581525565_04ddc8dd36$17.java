/*
 * Shows the info dialog for one AudioItem without any track info: title and url come from the
 * item, artist, album, genre and comment are blanked, then dialog 3 gives way to dialog 2 in the
 * same order as Shoutcastradio_1581525565_04ddc8dd36$16.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525565_04ddc8dd36$17 implements Runnable {
	final AudioItem 				
		item;

			Shoutcastradio_1581525565_04ddc8dd36$17(Shoutcastradio_1581525565_04ddc8dd36 outer,
					AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

	final Shoutcastradio_1581525565_04ddc8dd36
		outer;

	@Override
	public final void run() {
        outer.removeDialog(3);
        Shoutcastradio_1581525565_04ddc8dd36.access$5200(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoUrl = item.url;
        Shoutcastradio_1581525565_04ddc8dd36.access$5000(outer);
        outer.itemInfoShown = true;
        Shoutcastradio_1581525565_04ddc8dd36.access$5400(outer);
        outer.showDialog(2);
	}
}
