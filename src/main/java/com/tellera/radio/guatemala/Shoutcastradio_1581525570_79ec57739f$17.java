/*
 * Runnable that fills the activity's track fields from the captured item alone: title and link
 * from the item, with artist, album, image URL and details empty. It follows the same sequence as
 * the null-info path of Shoutcastradio_1581525570_79ec57739f$16, ending by showing dialog 2.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525570_79ec57739f$17 implements Runnable
{
	final Shoutcastradio_1581525570_79ec57739f activity;
	final AudioItem item;

	Shoutcastradio_1581525570_79ec57739f$17(Shoutcastradio_1581525570_79ec57739f activity, AudioItem audioitem)
	{
		this.activity = activity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Shoutcastradio_1581525570_79ec57739f.cancelTrackInfoTimeout(activity);
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackImageUrl = "";
		activity.trackDetails = "";
		activity.trackLink = item.link;
		Shoutcastradio_1581525570_79ec57739f.applyTrackInfo(activity);
		activity.trackInfoReady = true;
		Shoutcastradio_1581525570_79ec57739f.updateTrackDialog(activity);
		activity.showDialog(2);
	}
}
