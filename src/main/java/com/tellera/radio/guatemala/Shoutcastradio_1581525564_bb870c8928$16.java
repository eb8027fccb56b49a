/*
 * Receives track info for one AudioItem and fills the activity's detail fields from the info and
 * the item. It then removes dialog 3, sets detailRequested and shows dialog 2.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525564_bb870c8928$16 implements TrackInfoCallback {
	final Shoutcastradio_1581525564_bb870c8928 activity;
	final AudioItem item;

	Shoutcastradio_1581525564_bb870c8928$16(Shoutcastradio_1581525564_bb870c8928 paramShoutcastradio_1581525564_bb870c8928, AudioItem paramAudioItem) {
		this.activity = paramShoutcastradio_1581525564_bb870c8928;
		this.item = paramAudioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		this.activity.removeDialog(3);
		Shoutcastradio_1581525564_bb870c8928.access$5200(this.activity);
		this.activity.detailTitle = item.title;
		// A null info still opens the dialog; artist, album and genre are set to empty strings so
		// values from an earlier item cannot remain.
		if (paramTrackInfo != null) {
			this.activity.detailArtist = paramTrackInfo.artist;
			this.activity.detailAlbum = paramTrackInfo.album;
			this.activity.detailGenre = paramTrackInfo.genre;
		} else {
			this.activity.detailArtist = "";
			this.activity.detailAlbum = "";
			this.activity.detailGenre = "";
		}
		// The comment is cleared on both paths, and the URL always comes from the item, not from
		// the track info.
		this.activity.detailComment = "";
		this.activity.detailUrl = item.url;
		Shoutcastradio_1581525564_bb870c8928.access$5000(this.activity);
		this.activity.detailRequested = true;
		Shoutcastradio_1581525564_bb870c8928.access$5400(this.activity);
		this.activity.showDialog(2);
	}
}
