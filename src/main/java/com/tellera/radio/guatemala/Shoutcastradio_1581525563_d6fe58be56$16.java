/*
 * Track-info callback that removes dialog 3, cancels the pending request, copies station and track
 * fields onto the activity, refreshes the controls and shows dialog 2.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525563_d6fe58be56$16 
implements com.tellera.radio.guatemala.TrackInfoCallback {
	
	final Shoutcastradio_1581525563_d6fe58be56 activity;
	final AudioItem item;
	
	Shoutcastradio_1581525563_d6fe58be56$16( Shoutcastradio_1581525563_d6fe58be56 activity, AudioItem item  ) { this.activity = activity; this.item = item; }
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.cancelTrackInfoRequest();
		activity.stationName = item.name;
		// A null trackInfo blanks the artist, title and album; the comment is blanked in both
		// cases.
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackTitle = trackInfo.title;
			activity.trackAlbum = trackInfo.album;
		} else {
			activity.trackArtist = "";
			activity.trackTitle = "";
			activity.trackAlbum = "";
		}
		activity.trackComment = "";
		activity.stationUrl = item.url;
		activity.updateTrackInfoDialog();
		activity.trackInfoShown = true;
		activity.refreshControls();
		activity.showDialog(2);
	}
		
}
