/*
 * Fills the activity's track fields from the audio item alone, then refreshes the track info
 * dialog. It takes no looked-up info, so the steps run as a Runnable on whatever thread the caller
 * picks.
 */
package com.tellera.radio.guatemala;

final class ShowTrackInfoRunnable implements Runnable {
	final Shoutcastradio_1581525572_9c7f1c50af activity;
	
	final AudioItem audioItem;
	
	ShowTrackInfoRunnable(Shoutcastradio_1581525572_9c7f1c50af activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		// update dialog components
		activity.removeDialog(3);
		
		activity.stopTrackInfoRequest();
		
		activity.trackTitle = audioItem.title;
		// Empty strings replace any artist, album, year or comment left over from an earlier
		// track.
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackComment = "";
		activity.trackDescription = audioItem.description;
		activity.updateTrackInfo();
		
		activity.trackInfoChanged = true;
		activity.resetTrackInfoDialog();
		activity.showDialog(2);
	}
}
