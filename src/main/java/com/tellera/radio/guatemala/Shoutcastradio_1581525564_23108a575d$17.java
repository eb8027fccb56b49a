/*
 * Runnable that fills the activity's track info fields for an item from its title and URL only. It
 * blanks artist, album, details and track id, then shows dialog 2.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525564_23108a575d$17 implements Runnable {
	final Shoutcastradio_1581525564_23108a575d activity;
	final AudioItem item;
	
	Shoutcastradio_1581525564_23108a575d$17(Shoutcastradio_1581525564_23108a575d activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		// This matches the no-info path of the callback.
		activity.removeDialog(3);
		activity.dismissTrackInfoRequest();
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoDetails = "";
		activity.infoTrackId = "";
		activity.infoUrl = item.url;
        activity.updateTrackInfoText();
        
        // As in the info callback, the requested flag is set before the state refresh, and the
        // dialog is shown last.
        activity.infoRequested = true;
        activity.refreshTrackInfoState();
        activity.showDialog(2);
	}

}
