/*
 * Copies looked-up track info into the activity's fields and reopens the track info dialog. Title
 * and description always come from the audio item, never from the lookup result.
 */
package com.tellera.radio.guatemala;

final class TrackInfoReceiver implements com.tellera.radio.guatemala.TrackInfoCallback {
	final Shoutcastradio_1581525572_9c7f1c50af activity;
	
	final AudioItem audioItem;
	
	TrackInfoReceiver(Shoutcastradio_1581525572_9c7f1c50af activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(com.tellera.radio.guatemala.TrackInfo trackInfo) {
		activity.removeDialog(3);
		
		activity.stopTrackInfoRequest();
		
		activity.trackTitle = audioItem.title;
		// A null result is handled like missing info: artist, album and year become empty strings
		// instead of null.
		if (trackInfo!=null){
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackComment = "";
		activity.trackDescription = audioItem.description;
		activity.updateTrackInfo();
		activity.trackInfoChanged = true;
		activity.resetTrackInfoDialog();
		activity.showDialog(2);
	}
}
