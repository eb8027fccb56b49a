/*
 * Fills the outer object's info fields for one audio item with only its name and url, leaves the
 * track fields empty, and replaces dialog 3 with dialog 2.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525568_2a719da235$17
	implements Runnable {

	final Shoutcastradio_1581525568_2a719da235 this$0;
	final AudioItem val$item;

	Shoutcastradio_1581525568_2a719da235$17(Shoutcastradio_1581525568_2a719da235 shoutcastradiofree, AudioItem audioitem) {
		this$0 = shoutcastradiofree;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Shoutcastradio_1581525568_2a719da235.access$5200(this$0);
		// Follows the same steps and order as the info-loaded callback does for a null trackinfo,
		// so both paths leave the fields in the same state.
		this$0.infoName = val$item.name;
		this$0.infoArtist = "";
		this$0.infoTitle = "";
		this$0.infoAlbum = "";
		this$0.infoDetails = "";
		this$0.infoUrl = val$item.url;
		Shoutcastradio_1581525568_2a719da235.access$5000(this$0);
		this$0.infoRequested = true;
		Shoutcastradio_1581525568_2a719da235.access$5400(this$0);
		this$0.showDialog(2);
	}
}
