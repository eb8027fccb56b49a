/*
 * Callback that turns a track-info result into the owner's track display. It closes dialog 3,
 * fills the owner's fields from the item and the info, refreshes the views, hides progress and
 * opens dialog 2.
 */
package com.tellera.radio.guatemala;

final class TrackInfoUpdater implements TrackInfoCallback {
	TrackInfoUpdater(Shoutcastradio_1581525571_f429fa536d activity, AudioItem data) {
		this.owner = activity;
		this.item = data;
	}

	final Shoutcastradio_1581525571_f429fa536d owner;
	final AudioItem item;
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);

		Shoutcastradio_1581525571_f429fa536d.clearTrackInfo(owner);
        owner.title = item.title;
		// A null result still shows the dialog, with blank artist, album and genre.
		if (trackInfo != null) {
	        owner.artist= trackInfo.artist;
	        owner.album= trackInfo.album;
	        owner.genre= trackInfo.genre;
		} else {
            owner.artist="";
            owner.album="";
            owner.genre="";
		}
        owner.subtitle="";
        owner.imageUrl=item.imageUrl;
		Shoutcastradio_1581525571_f429fa536d.updateTrackViews(owner);
        owner.trackInfoShown=true;
		Shoutcastradio_1581525571_f429fa536d.hideProgress(owner);
        owner.showDialog(2);
	}
}
