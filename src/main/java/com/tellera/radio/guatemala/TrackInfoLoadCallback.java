/*
 * Fills the activity's track info from a loaded TrackInfo, taking the title and description from
 * the AudioItem, then closes dialog 3 and shows dialog 2.
 */
package com.tellera.radio.guatemala;

final class TrackInfoLoadCallback implements com.tellera.radio.guatemala.TrackInfoCallback {
	final Shoutcastradio_1581525571_b64ec7e66f activity;
	final AudioItem audioItem;

	TrackInfoLoadCallback(Shoutcastradio_1581525571_b64ec7e66f activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.resetTrackInfo();

		activity.trackInfoTitle = audioItem.title;
		// A null result leaves artist, album and year blank, which gives the same display as
		// ShowTrackInfoTask.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.updateTrackInfoFields();

		activity.showingTrackInfo = true;
		activity.updateTrackInfoUi();
		activity.showDialog(2);
	}
}
