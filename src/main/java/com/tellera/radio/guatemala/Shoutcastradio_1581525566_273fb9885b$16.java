/*
 * Callback for one audio item that copies the fetched track info into the activity's info fields,
 * marks the info ready and replaces dialog 3 with dialog 2.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525566_273fb9885b$16 implements TrackInfoCallback {

	final Shoutcastradio_1581525566_273fb9885b this$0;
	final AudioItem item;
	
	Shoutcastradio_1581525566_273fb9885b$16(Shoutcastradio_1581525566_273fb9885b mainactivity,
			AudioItem audioitem) {

		super();
		this.this$0 = mainactivity;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {

		this.this$0.removeDialog(3);
		Shoutcastradio_1581525566_273fb9885b.access$5200(this$0);
		this.this$0.infoTitle = this.item.title;
		// A null result still completes the flow: artist, song and album become empty strings, so
		// dialog 2 shows only the item's title and description.
		if (trackinfo != null) {

			this.this$0.infoArtist = trackinfo.artist;
			this.this$0.infoSong = trackinfo.song;
			this.this$0.infoAlbum = trackinfo.album;
		} else {

			this.this$0.infoArtist = "";
			this.this$0.infoSong = "";
			this.this$0.infoAlbum = "";
		}
		this.this$0.infoComment = "";
		this.this$0.infoDescription = this.item.description;
		Shoutcastradio_1581525566_273fb9885b.access$5000(this$0);
		// trackInfoReady is set after every info field is filled and before access$5400 and
		// showDialog(2) run.
		this.this$0.trackInfoReady = true;
		Shoutcastradio_1581525566_273fb9885b.access$5400(this$0);
		this.this$0.showDialog(2);
	}
}
