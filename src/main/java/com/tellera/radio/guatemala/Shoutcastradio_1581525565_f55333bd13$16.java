/*
 * Track-info callback for one AudioItem that closes dialog 3, fills the owner's track-info fields
 * and then opens dialog 2.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525565_f55333bd13$16 implements TrackInfoListener {
    final Shoutcastradio_1581525565_f55333bd13 owner;
    final AudioItem item;

    Shoutcastradio_1581525565_f55333bd13$16(final Shoutcastradio_1581525565_f55333bd13 this$0,
											final AudioItem item) {
        this.owner = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		Shoutcastradio_1581525565_f55333bd13.access$5200(this.owner);
		owner.trackInfoItemTitle = this.item.title;
		// A null trackInfo leaves artist, title and album as empty strings; the item title and
		// description come from the item either way.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoTitle = trackInfo.title;
			this.owner.trackInfoAlbum = trackInfo.album;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoTitle = "";
			this.owner.trackInfoAlbum = "";
		}
		this.owner.trackInfoComment = "";
		this.owner.trackInfoItemDescription = this.item.description;
		Shoutcastradio_1581525565_f55333bd13.access$5000(this.owner);
		// Fields and the ready flag are set before showDialog(2) so the dialog can read them.
		this.owner.trackInfoReady = true;
		Shoutcastradio_1581525565_f55333bd13.access$5400(this.owner);
		this.owner.showDialog(2);
	}
}
