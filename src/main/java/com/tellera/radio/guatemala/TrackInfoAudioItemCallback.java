/*
 * Fills the outer object's track fields from a TrackInfo result: the name and URL come from the
 * audio item, and the title, artist and album come from the result or are blank when it is null,
 * with the comment always blank; it then refreshes the display, flags the info dialog pending, and
 * swaps dialog 3 for dialog 2.
 */
package com.tellera.radio.guatemala;

final class TrackInfoAudioItemCallback implements TrackInfoCallback {

	final Shoutcastradio_1581525568_934e87edc8 outer;
	
	final AudioItem item;
	
	TrackInfoAudioItemCallback(Shoutcastradio_1581525568_934e87edc8 tuner, AudioItem item) {
		outer = tuner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		outer.removeDialog(3);
		Shoutcastradio_1581525568_934e87edc8.resetTrackInfo(outer);
		outer.infoName = item.name;
		if (ti != null) {
			outer.infoTitle = ti.title;
			outer.infoArtist = ti.artist;
			outer.infoAlbum = ti.album;
		}
		else {
			outer.infoTitle = "";
			outer.infoArtist = "";
			outer.infoAlbum = "";
		}
		outer.infoComment = "";
		outer.infoUrl = item.url;
    	Shoutcastradio_1581525568_934e87edc8.refreshTrackDisplay(outer);
		outer.infoDialogPending = true;
    	Shoutcastradio_1581525568_934e87edc8.updateTrackView(outer);
		outer.showDialog(2);
	}
	
}
