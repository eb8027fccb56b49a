/*
 * Callback that takes track info for one AudioItem, removes dialog 3, refreshes the owning
 * object's now-playing fields from the info and the item, and then shows dialog 2.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525573_6243241ce3$16 implements TrackInfoCallback {
	
	final Shoutcastradio_1581525573_6243241ce3 this$0;
	final AudioItem item;
	
	Shoutcastradio_1581525573_6243241ce3$16(
			Shoutcastradio_1581525573_6243241ce3 this$0,
			AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		Shoutcastradio_1581525573_6243241ce3.access$5200(this$0);
		this$0.currentItemTitle = item.title;
		// A null result counts as no song data, so the three text fields become empty strings
		// rather than null, as in the no-info Runnable.
		if( trackInfo != null ) {
			this$0.currentArtist = trackInfo.artist;
			this$0.currentSongTitle = trackInfo.songTitle;
			this$0.currentTrackName = trackInfo.trackName;
		} else {
			this$0.currentArtist = "";
			this$0.currentSongTitle = "";
			this$0.currentTrackName = "";
		}
		
		// The artwork URL is always cleared here; only the item's own image URL is carried over.
		this$0.currentArtworkUrl = "";
		this$0.currentImageUrl = item.imageUrl;
		
		// All fields are assigned before these calls and showDialog(2) run.
		Shoutcastradio_1581525573_6243241ce3.access$5000(this$0);
		this$0.showingTrackInfo = true;
		Shoutcastradio_1581525573_6243241ce3.access$5400(this$0);
		this$0.showDialog(2);
	}
	
}
