/*
 * Passes a track resolve result, with its audio item, to the held activity. On an error with code
 * -3 or -1 it stores the message in the activity's resolveMessage; other codes are ignored.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525568_83e9e689ed$15
	implements com.tellera.radio.guatemala.TrackResolver.ResolveListener
{

	final Shoutcastradio_1581525568_83e9e689ed activity;
	final AudioItem item;

	@Override
	public final void onResolved(TrackInfo2 trackinfo2)
	{
		Shoutcastradio_1581525568_83e9e689ed.access$3100(activity, item, trackinfo2);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only these two codes replace the stored message
		if (i == -3 || i == -1)
		{
			activity.resolveMessage = s;
		}
	}

	Shoutcastradio_1581525568_83e9e689ed$15(Shoutcastradio_1581525568_83e9e689ed activity, AudioItem audioitem)
	{
		this.activity = activity;
		item = audioitem;
	}
}
