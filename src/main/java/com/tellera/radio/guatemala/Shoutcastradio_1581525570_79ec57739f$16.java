/*
 * When track info arrives, this first dismisses dialog 3 and cancels the timeout. It then sets
 * title and link from the captured item, and takes artist, album and image URL from the info, or
 * empty strings when the info is null, and clears details. Finally it calls applyTrackInfo, sets
 * trackInfoReady, refreshes the track dialog and shows dialog 2.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525570_79ec57739f$16 implements TrackInfoListener
{
	final Shoutcastradio_1581525570_79ec57739f activity;
	final AudioItem item;

	Shoutcastradio_1581525570_79ec57739f$16(Shoutcastradio_1581525570_79ec57739f activity, AudioItem audioitem)
	{
		this.activity = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		Shoutcastradio_1581525570_79ec57739f.cancelTrackInfoTimeout(activity);
		activity.trackTitle = item.title;
		if (trackinfo != null)
		{
			activity.trackArtist = trackinfo.artist;
			activity.trackAlbum = trackinfo.album;
			activity.trackImageUrl = trackinfo.imageUrl;
		}
		else
		{
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackImageUrl = "";
		}
		activity.trackDetails = "";
		activity.trackLink = item.link;
		Shoutcastradio_1581525570_79ec57739f.applyTrackInfo(activity);
		activity.trackInfoReady = true;
		Shoutcastradio_1581525570_79ec57739f.updateTrackDialog(activity);
		activity.showDialog(2);
	}
}
