/*
 * Handles a track info result for one audio item. It closes dialog 3, fills the activity's info
 * fields from the result and the item, marks info as requested, and then shows dialog 2.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525564_23108a575d$16 implements TrackInfoCallback {
	final Shoutcastradio_1581525564_23108a575d activity;
	final AudioItem item;
	
	Shoutcastradio_1581525564_23108a575d$16(Shoutcastradio_1581525564_23108a575d activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.dismissTrackInfoRequest();
		activity.infoTitle = item.title;
		// A null result blanks artist, album and details instead of keeping the earlier track's
		// values.
		if ( info != null ) {
    		activity.infoArtist = info.artist;
    		activity.infoAlbum = info.album;
    		activity.infoDetails = info.details;
    	} else {
    		activity.infoArtist = "";
    		activity.infoAlbum = "";
    		activity.infoDetails = "";
    	}
    	// The track id is cleared whatever the result holds.
    	activity.infoTrackId = "";
        activity.infoUrl = item.url;
        activity.updateTrackInfoText();
        
        // infoRequested is set before refreshTrackInfoState runs, and the dialog opens last.
        activity.infoRequested = true;
        activity.refreshTrackInfoState();
        activity.showDialog(2);		
	}

}
