/*
 * When run, it removes dialog 3, resets the outer object's track info to the item's name and URL
 * with blank title, artist, album and comment, refreshes the display, marks the info dialog
 * pending and shows dialog 2.
 */
package com.tellera.radio.guatemala;

final class ShowTrackInfoRunnable implements Runnable {

	final Shoutcastradio_1581525568_934e87edc8 outer;
	
	final AudioItem item;
	
	ShowTrackInfoRunnable(Shoutcastradio_1581525568_934e87edc8 tuner, AudioItem item) {
		outer = tuner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Shoutcastradio_1581525568_934e87edc8.resetTrackInfo(outer);
		outer.infoName = item.name;
		outer.infoTitle = "";
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoComment = "";
		outer.infoUrl = item.url;
    	Shoutcastradio_1581525568_934e87edc8.refreshTrackDisplay(outer);
		outer.infoDialogPending = true;
		Shoutcastradio_1581525568_934e87edc8.updateTrackView(outer);
		outer.showDialog(2);
	}
	
}
