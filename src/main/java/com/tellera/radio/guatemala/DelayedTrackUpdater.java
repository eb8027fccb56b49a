/*
 * Runnable that, when run, closes dialog 3 and resets the owner's track fields to the item's title
 * and image, with blank artist, album, genre and subtitle. It then refreshes the track views,
 * marks the track info as shown, hides progress and opens dialog 2.
 */
package com.tellera.radio.guatemala;

final class DelayedTrackUpdater implements Runnable {
	DelayedTrackUpdater(Shoutcastradio_1581525571_f429fa536d activity, AudioItem data) {
		this.owner = activity;
		this.item = data;
	}

	final Shoutcastradio_1581525571_f429fa536d owner;
	final AudioItem item;
	@Override
	public final void run() {
		owner.removeDialog(3);

		Shoutcastradio_1581525571_f429fa536d.clearTrackInfo(owner);
        owner.title = item.title;
        owner.artist="";
        owner.album="";
        owner.genre="";
        owner.subtitle="";
        owner.imageUrl=item.imageUrl;
		Shoutcastradio_1581525571_f429fa536d.updateTrackViews(owner);
        owner.trackInfoShown=true;
        Shoutcastradio_1581525571_f429fa536d.hideProgress(owner);
        owner.showDialog(2);
	}
}
