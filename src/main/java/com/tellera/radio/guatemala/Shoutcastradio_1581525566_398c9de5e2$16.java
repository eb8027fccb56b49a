/*
 * Fills the activity's track fields from loaded track info for one item, using empty strings when
 * the info is null, then refreshes the view and shows dialog 2.
 */
package com.tellera.radio.guatemala;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Shoutcastradio_1581525566_398c9de5e2 owner;
	final AudioItem item;

	TrackInfoLoadedCallback(Shoutcastradio_1581525566_398c9de5e2 activity, AudioItem audioItem) {
		this.owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		Shoutcastradio_1581525566_398c9de5e2.clearTrackInfo(this.owner);

		this.owner.itemName = this.item.name;
		if(null != trackInfo) {
			this.owner.trackTitle = trackInfo.title;
			this.owner.trackArtist = trackInfo.artist;
			this.owner.trackAlbum = trackInfo.album;
		} else {
			this.owner.trackTitle = "";
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
		}
		// Genre is always blank here, even when track info exists.
		this.owner.trackGenre = "";
		this.owner.itemUrl = this.item.url;
		Shoutcastradio_1581525566_398c9de5e2.updateDisplay(this.owner);
		this.owner.dialogShown = true;
		Shoutcastradio_1581525566_398c9de5e2.refreshView(this.owner);
		this.owner.showDialog(2);
	}
}
