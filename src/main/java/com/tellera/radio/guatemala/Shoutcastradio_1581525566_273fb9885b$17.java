/*
 * Runnable for one audio item that does what the track-info callback does when it gets null info:
 * the title and description come from the item, while artist, song, album and comment are cleared
 * before dialog 2 is shown.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525566_273fb9885b$17 implements Runnable {

	final Shoutcastradio_1581525566_273fb9885b this$0;
	final AudioItem item;
	
	Shoutcastradio_1581525566_273fb9885b$17(Shoutcastradio_1581525566_273fb9885b mainactivity,
			AudioItem audioitem) {

		super();
		this.this$0 = mainactivity;
		this.item = audioitem;
	}

	@Override
	public final void run() {

		this.this$0.removeDialog(3);
        Shoutcastradio_1581525566_273fb9885b.access$5200(this$0);
		this.this$0.infoTitle = this.item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoSong = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoComment = "";
		this.this$0.infoDescription = this.item.description;
		Shoutcastradio_1581525566_273fb9885b.access$5000(this$0);
		// The flag is set only after every info field has been assigned.
		this.this$0.trackInfoReady = true;
		Shoutcastradio_1581525566_273fb9885b.access$5400(this$0);
		this.this$0.showDialog(2);
	}
}
