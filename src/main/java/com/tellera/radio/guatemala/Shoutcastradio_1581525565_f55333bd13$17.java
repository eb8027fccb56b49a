/*
 * Runnable for one AudioItem that shows track info with only the item's title and description,
 * leaving artist, title, album and comment blank, using the same close, fill and show sequence as
 * the track-info callback.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525565_f55333bd13$17 implements Runnable {
    final Shoutcastradio_1581525565_f55333bd13 owner;
    final AudioItem item;

    Shoutcastradio_1581525565_f55333bd13$17(final Shoutcastradio_1581525565_f55333bd13 this$0,
											final AudioItem item) {
        this.owner = this$0;
        this.item = item;
    }

    @Override
    public final void run() {
		this.owner.removeDialog(3);
		Shoutcastradio_1581525565_f55333bd13.access$5200(this.owner);
		this.owner.trackInfoItemTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoTitle = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoComment = "";
		this.owner.trackInfoItemDescription = this.item.description;
		Shoutcastradio_1581525565_f55333bd13.access$5000(this.owner);
		// The ready flag is set before dialog 2 opens, so it sees complete fields.
		this.owner.trackInfoReady = true;
		Shoutcastradio_1581525565_f55333bd13.access$5400(this.owner);
		this.owner.showDialog(2);
	}
}
