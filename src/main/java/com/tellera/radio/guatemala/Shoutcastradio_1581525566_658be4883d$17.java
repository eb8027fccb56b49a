/*
 * Runs the same sequence as the track-info callback in the $16 class, but with no track info: it
 * removes dialog 3, sets name and details from the item, and clears artist, title, album and
 * comment. It then marks track info available and shows dialog 2.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525566_658be4883d$17 implements Runnable {
	final Shoutcastradio_1581525566_658be4883d outer;
	final AudioItem item;

	Shoutcastradio_1581525566_658be4883d$17(Shoutcastradio_1581525566_658be4883d outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Shoutcastradio_1581525566_658be4883d.access$5200(this.outer);
		this.outer.infoName = this.item.name;
		this.outer.infoArtist = "";
		this.outer.infoTitle = "";
		this.outer.infoAlbum = "";
		this.outer.infoComment = "";
		this.outer.infoDetails = this.item.details;
		Shoutcastradio_1581525566_658be4883d.access$5000(this.outer);
		this.outer.trackInfoAvailable = true;
		Shoutcastradio_1581525566_658be4883d.access$5400(this.outer);
		this.outer.showDialog(2);
	}
}
