/*
 * Runnable bound to one AudioItem that closes dialog 3, fills this$0's info fields with only the
 * item's name and URL, leaves the track fields empty, marks infoReady and shows dialog 2.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525573_dae287e642$17 implements Runnable {

	final Shoutcastradio_1581525573_dae287e642 this$0;
	final AudioItem val$item;

	Shoutcastradio_1581525573_dae287e642$17(Shoutcastradio_1581525573_dae287e642 shoutcastradio_1581525573_dae287e642, AudioItem audioitem) {
		this$0 = shoutcastradio_1581525573_dae287e642;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Shoutcastradio_1581525573_dae287e642.access$5200(this$0);
		this$0.infoStation = val$item.name;
		this$0.infoTitle = "";
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoComment = "";
		this$0.infoStreamUrl = val$item.url;
		Shoutcastradio_1581525573_dae287e642.access$5000(this$0);
		// infoReady is set only after every info field has been written.
		this$0.infoReady = true;
		Shoutcastradio_1581525573_dae287e642.access$5400(this$0);
		this$0.showDialog(2);
	}
}
