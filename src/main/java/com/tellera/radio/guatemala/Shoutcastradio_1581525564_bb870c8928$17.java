/*
 * Opens the detail view with no track info to draw on. Only the title and URL come from the item,
 * and every other detail field is emptied before the dialog is shown.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525564_bb870c8928$17 implements Runnable {
	final Shoutcastradio_1581525564_bb870c8928 activity;
	final AudioItem item;

	Shoutcastradio_1581525564_bb870c8928$17(Shoutcastradio_1581525564_bb870c8928 paramShoutcastradio_1581525564_bb870c8928, AudioItem paramAudioItem) {
		this.activity = paramShoutcastradio_1581525564_bb870c8928;
		this.item = paramAudioItem;
	}
	
	@Override
	public final void run() {
		// Fallback that shows the same detail dialog with only the item's title and URL filled in.
		this.activity.removeDialog(3);
		Shoutcastradio_1581525564_bb870c8928.access$5200(this.activity);
		this.activity.detailTitle = item.title;
		// Emptying these fields keeps an earlier item's artist, album and genre out of the dialog.
		this.activity.detailArtist = "";
		this.activity.detailAlbum = "";
		this.activity.detailGenre = "";
		this.activity.detailComment = "";
		this.activity.detailUrl = item.url;
		Shoutcastradio_1581525564_bb870c8928.access$5000(this.activity);
		// The remaining steps follow the track-info callback's order: the flag is set, access$5400
		// is called, then dialog 2 is shown.
		this.activity.detailRequested = true;
		Shoutcastradio_1581525564_bb870c8928.access$5400(this.activity);
		this.activity.showDialog(2);
	}
}
