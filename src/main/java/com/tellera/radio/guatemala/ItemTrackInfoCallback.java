/*
 * Fills the player's detail fields for one item once track info arrives, then shows dialog 2. It
 * removes dialog 3 and calls access$5200. It copies the title and description from the item and
 * the artist, album and genre from the TrackInfo. It then calls access$5000, sets detailsLoaded
 * and calls access$5400 before showing the dialog.
 */
package com.tellera.radio.guatemala;

final class ItemTrackInfoCallback implements TrackInfoCallback {
	final AudioItem item;
	final Shoutcastradio_Player outer;

	ItemTrackInfoCallback(Shoutcastradio_Player outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override public final void onTrackInfo(TrackInfo audio) {
		outer.removeDialog(3);
		Shoutcastradio_Player.access$5200(outer);
		outer.detailTitle = item.title; 
		if (audio != null) {
			outer.detailArtist = audio.artist; 
			outer.detailAlbum = audio.album; 
			outer.detailGenre = audio.genre; 
		} else {
			outer.detailArtist = "";
			outer.detailAlbum = "";
			outer.detailGenre = "";
		}
		outer.detailComment = ""; 
		outer.detailDescription = item.description;
		Shoutcastradio_Player.access$5000(outer);
		outer.detailsLoaded = true;
		Shoutcastradio_Player.access$5400(outer);
		outer.showDialog(2);
	}

}
