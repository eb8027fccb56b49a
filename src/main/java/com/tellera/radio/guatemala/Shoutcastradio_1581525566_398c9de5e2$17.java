/*
 * Follows the same steps as TrackInfoLoadedCallback: remove dialog 3, clear track info, set the
 * fields, update the display, mark the dialog shown, refresh the view, then show dialog 2.
 */
package com.tellera.radio.guatemala;

/**
 * Shows the item's name and URL with every track field blank.
 */
final class ShowItemInfoRunnable implements Runnable {
	final Shoutcastradio_1581525566_398c9de5e2 owner;
	final AudioItem item;

	ShowItemInfoRunnable(Shoutcastradio_1581525566_398c9de5e2 activity, AudioItem audioItem) {
		this.owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Shoutcastradio_1581525566_398c9de5e2.clearTrackInfo(this.owner);

		this.owner.itemName = this.item.name;
		this.owner.trackTitle = "";
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackGenre = "";
		this.owner.itemUrl = this.item.url;
		Shoutcastradio_1581525566_398c9de5e2.updateDisplay(this.owner);
		// Set before refreshView, so the refresh already treats the dialog as shown.
		this.owner.dialogShown = true;
		Shoutcastradio_1581525566_398c9de5e2.refreshView(this.owner);
		this.owner.showDialog(2);
	}
}
