/*
 * Receives track info for the captured item and rebuilds the owner's song display from it, then
 * shows dialog 2.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525563_07ae7559f2$16 implements TrackInfoCallback {
	Shoutcastradio_1581525563_07ae7559f2$16(Shoutcastradio_1581525563_07ae7559f2 outer, final AudioItem item) {
		this.owner = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// The old display text is removed before the info fields change and added back after, so
		// the rebuilt text uses the new values.
		owner.removeDialog(3);
		owner.removeSongDisplayText();

		// Update song display text
		owner.infoItemTitle = item.title;

		// A null trackInfo blanks artist, title and album but keeps the item's own title and
		// description.
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoTitle = trackInfo.title;
			owner.infoAlbum = trackInfo.album;

		} else {
			owner.infoArtist = "";
			owner.infoTitle = "";
			owner.infoAlbum = "";
		}

		owner.infoExtra = "";
		owner.infoItemDescription = item.description;
		owner.addSongDisplayText();
		owner.trackInfoAvailable = true;
		owner.showTrackInfo();
		owner.showDialog(2);
	}

	final AudioItem item;
	final Shoutcastradio_1581525563_07ae7559f2 owner;
}
