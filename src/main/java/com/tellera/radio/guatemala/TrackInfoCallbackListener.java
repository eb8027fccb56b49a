/*
 * Handles a track-info result by putting the item's name and URL and the received title, artist
 * and album into the activity, and blanking the comment. It then refreshes the display and
 * playback and shows dialog 2.
 */
package com.tellera.radio.guatemala;

final class TrackInfoCallbackListener implements TrackInfoCallback {
	final ShoutcastradioActivity activity;
	final AudioItem item;
	TrackInfoCallbackListener(final ShoutcastradioActivity activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		ShoutcastradioActivity.resetTrackInfo(activity);
		activity.infoName = item.name;
		// When trackInfo is null, title, artist and album become empty strings, the same values
		// ApplyTrackInfoRunnable writes.
		if (trackInfo != null)
			//set track info fields from the received track info
			{
			activity.infoTitle = trackInfo.title;
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			} else
			{
			activity.infoTitle = "";
			activity.infoArtist = "";
			activity.infoAlbum = "";
			}
		activity.infoComment = "";
		activity.infoUrl = item.url;
		ShoutcastradioActivity.updateTrackDisplay(activity);
		activity.infoChanged = true;
    	ShoutcastradioActivity.refreshPlayback(activity);
		activity.showDialog(2);
	}
}
