/*
 * Runs the same detail-dialog sequence as ItemTrackInfoCallback, but with no track info. Title and
 * description come from the item, and artist, album, genre and comment are blanked.
 */
package com.tellera.radio.guatemala;

final class ResetTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Shoutcastradio_Player outer;

	ResetTrackInfoRunnable(Shoutcastradio_Player outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override public final void run() {
		outer.removeDialog(3);
		Shoutcastradio_Player.access$5200(outer);
		outer.detailTitle = item.title; 
		outer.detailArtist = "";
		outer.detailAlbum = "";
		outer.detailGenre = "";
		outer.detailComment = ""; 
		outer.detailDescription = item.description;
		Shoutcastradio_Player.access$5000(outer);
		// detailsLoaded is set after access$5000 and before access$5400, the same order the track
		// info callback uses.
		outer.detailsLoaded = true;
		Shoutcastradio_Player.access$5400(outer);
		outer.showDialog(2);
	}

}
