/*
 * Puts the audio item's name and URL into the activity's track-info fields, with title, artist,
 * album and comment set to empty strings. It first removes dialog 3 and resets the old info, then
 * refreshes the display and playback before showing the dialog.
 */
package com.tellera.radio.guatemala;

/** Class to display a blank track info dialog */
final class ApplyTrackInfoRunnable implements Runnable {
	final ShoutcastradioActivity activity;
	final AudioItem item;
	ApplyTrackInfoRunnable(final ShoutcastradioActivity activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		ShoutcastradioActivity.resetTrackInfo(activity);
		activity.infoName = item.name;
		activity.infoTitle = "";
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoComment = "";
		activity.infoUrl = item.url;
		ShoutcastradioActivity.updateTrackDisplay(activity);
		activity.infoChanged = true;
		ShoutcastradioActivity.refreshPlayback(activity);
		//blank track info dialog
		activity.showDialog(2);
	}
}
