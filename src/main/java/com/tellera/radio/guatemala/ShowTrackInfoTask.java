/*
 * Fills the activity's track info from an AudioItem alone, leaving artist, album, year and the
 * shoutcast field blank, then swaps dialog 3 for dialog 2.
 */
package com.tellera.radio.guatemala;

final class ShowTrackInfoTask implements Runnable {
	final Shoutcastradio_1581525571_b64ec7e66f activity;
	final AudioItem audioItem;
	
	ShowTrackInfoTask(Shoutcastradio_1581525571_b64ec7e66f activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		
		// The fields are set after resetTrackInfo and before updateTrackInfoFields, so the refresh
		// shows these values.
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.updateTrackInfoFields();
		
		activity.showingTrackInfo = true;
		activity.updateTrackInfoUi();
		activity.showDialog(2);
	}
	
}
