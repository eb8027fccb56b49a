/*
 * Track info callback bound to one AudioItem; it closes dialog 3, fills this$0's info fields from
 * the item and the received TrackInfo, marks infoReady and shows dialog 2.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525573_dae287e642$16 implements TrackInfoCallback {

	final Shoutcastradio_1581525573_dae287e642 this$0;
	final AudioItem val$item;

	Shoutcastradio_1581525573_dae287e642$16(Shoutcastradio_1581525573_dae287e642 shoutcastradio_1581525573_dae287e642, AudioItem audioitem) {
		this$0 = shoutcastradio_1581525573_dae287e642;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Shoutcastradio_1581525573_dae287e642.access$5200(this$0);
		this$0.infoStation = val$item.name;
		// A null TrackInfo leaves title, artist and album as empty strings rather than null.
		if (trackinfo != null)
		{
			this$0.infoTitle = trackinfo.title;
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
		} else
		{
			this$0.infoTitle = "";
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
		}
		this$0.infoComment = "";
		this$0.infoStreamUrl = val$item.url;
		Shoutcastradio_1581525573_dae287e642.access$5000(this$0);
		// infoReady is set only after every info field has been written.
		this$0.infoReady = true;
		Shoutcastradio_1581525573_dae287e642.access$5400(this$0);
		this$0.showDialog(2);
	}
}
