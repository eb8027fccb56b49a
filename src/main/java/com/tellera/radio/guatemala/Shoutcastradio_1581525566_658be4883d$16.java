/*
 * Fills the outer object's info fields when track info for one audio item arrives. It removes
 * dialog 3, takes name and details from the item and artist, title and album from the callback,
 * clears the comment, marks track info available and then shows dialog 2.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525566_658be4883d$16 implements TrackInfoCallback {
	final Shoutcastradio_1581525566_658be4883d outer;
	final AudioItem item;

	Shoutcastradio_1581525566_658be4883d$16(Shoutcastradio_1581525566_658be4883d outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		Shoutcastradio_1581525566_658be4883d.access$5200(this.outer);
		this.outer.infoName = this.item.name;
		// A null result still shows the dialog, with empty artist, title and album instead of
		// nulls.
		if(trackInfo != null) {
			this.outer.infoArtist = trackInfo.artist;
			this.outer.infoTitle = trackInfo.title;
			this.outer.infoAlbum = trackInfo.album;
		} else {
			this.outer.infoArtist = "";
			this.outer.infoTitle = "";
			this.outer.infoAlbum = "";
		}

		this.outer.infoComment = "";
		this.outer.infoDetails = this.item.details;
		Shoutcastradio_1581525566_658be4883d.access$5000(this.outer);
		this.outer.trackInfoAvailable = true;
		Shoutcastradio_1581525566_658be4883d.access$5400(this.outer);
		this.outer.showDialog(2);
	}
}
