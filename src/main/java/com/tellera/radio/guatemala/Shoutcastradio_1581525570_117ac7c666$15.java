/*
 * Receives the result of resolving one AudioItem's track for the outer object. A resolved track is
 * passed with the item to access$3100; an error records its detail in lastResolveError.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525570_117ac7c666$15 implements TrackResolver.ResolveListener
{
	final Shoutcastradio_1581525570_117ac7c666	outer;
	final AudioItem	item;

	Shoutcastradio_1581525570_117ac7c666$15(Shoutcastradio_1581525570_117ac7c666 shoutcastradio_1581525570_117ac7c666, AudioItem audioitem)
	{
		outer = shoutcastradio_1581525570_117ac7c666;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(ResolvedTrack trackinfo)
	{
		Shoutcastradio_1581525570_117ac7c666.access$3100(outer, item, trackinfo);
	}

	@Override
	public final void onError(String detail, int code)
	{
		// Only codes -3 and -1 are recorded; other error codes are ignored.
		if (code == -3 || code == -1)
			outer.lastResolveError = detail;
	}
}
