/*
 * Runnable that rebuilds the owner's song display for the captured item with all track fields
 * blank, then shows dialog 2.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525563_4b770b218a$17 implements Runnable {
	Shoutcastradio_1581525563_4b770b218a$17(Shoutcastradio_1581525563_4b770b218a outer, final AudioItem item) {
		this.owner = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same end state as a null track info.
		owner.removeDialog(3);
		owner.removeSongDisplayText();

		owner.infoItemTitle = item.title;
		owner.infoArtist = "";
		owner.infoTitle = "";
		owner.infoAlbum = "";
		owner.infoExtra = "";
		owner.infoItemDescription = item.description;
		owner.addSongDisplayText();
		// Set to true although artist, title and album are blank, so showTrackInfo shows only the
		// item's title and description.
		owner.trackInfoAvailable = true;
		owner.showTrackInfo();
		owner.showDialog(2);
	}

	final AudioItem item;
	final Shoutcastradio_1581525563_4b770b218a owner;
}
