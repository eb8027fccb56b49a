/*
 * Forwards fetched track info for the captured item to the activity's static handleTrackInfo. It
 * keeps the status message in trackInfoMessage only for codes -3 and -1 and ignores all other
 * codes.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525570_79ec57739f$15 implements TrackInfoFetcher.Listener
{
	final Shoutcastradio_1581525570_79ec57739f activity;
	final AudioItem item;

	Shoutcastradio_1581525570_79ec57739f$15(Shoutcastradio_1581525570_79ec57739f activity, AudioItem audioitem)
	{
		this.activity = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoFetched(TrackInfo2 trackinfo2)
	{
		Shoutcastradio_1581525570_79ec57739f.handleTrackInfo(activity, item, trackinfo2);
	}

	@Override
	public final void onStatus(String s, int i)
	{
		if (i == -3 || i == -1)
		{
			activity.trackInfoMessage = s;
		}
	}
}
