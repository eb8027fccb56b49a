/*
 * Passes a resolved track to the outer class together with the item captured at construction, and
 * stores a status message only for codes -3 and -1.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525565_ac275f371e$15
	implements TrackResolver.ResolveListener
{
	final AudioItem item;
	final Shoutcastradio_1581525565_ac275f371e outer;
	
	Shoutcastradio_1581525565_ac275f371e$15(Shoutcastradio_1581525565_ac275f371e outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackResolved(TrackInfo2 track)
	{
		Shoutcastradio_1581525565_ac275f371e.access$3100(outer, item, track);
	}
	
	@Override
	public final void onResolveStatus(String s, int i)
	{
		if(i == -3 || i == -1)
			outer.resolveMessage = s;
	}
}
