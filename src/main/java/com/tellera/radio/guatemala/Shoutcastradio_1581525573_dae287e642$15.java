/*
 * Resolve listener bound to one AudioItem; it hands a resolved TrackInfo2 with that item to
 * access$3100 on this$0.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525573_dae287e642$15 implements TrackResolver.ResolveListener {

	final Shoutcastradio_1581525573_dae287e642 this$0;
	final AudioItem val$item;

	Shoutcastradio_1581525573_dae287e642$15(Shoutcastradio_1581525573_dae287e642 shoutcastradio_1581525573_dae287e642, AudioItem audioitem) {
		this$0 = shoutcastradio_1581525573_dae287e642;
		val$item = audioitem;
	}

	@Override
	public final void onResolved(TrackInfo2 trackinfo2)
	{
		Shoutcastradio_1581525573_dae287e642.access$3100(this$0, val$item, trackinfo2);
	}

	@Override
	public final void onStatus(String s, int i)
	{
		// Only status codes -3 and -1 update lastResolveMessage; other codes leave it unchanged.
		if (i == -3 || i == -1)
			this$0.lastResolveMessage = s;
	}
}
