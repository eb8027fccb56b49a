/*
 * Passes a resolved track to the outer class's handleTrackInfo2 together with the item captured at
 * construction. On an error with code -3 or -1 it stores the error text in the outer lastBadHtml
 * field; other codes are ignored.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525567_4a116eae30$15 implements TrackResolver.ResolveListener
{
	Shoutcastradio_1581525567_4a116eae30$15(final Shoutcastradio_1581525567_4a116eae30 outer, final AudioItem val$item)
	{
		this.outer = outer;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackResolved(final TrackInfo2 trackInfo2)
	{
		outer.handleTrackInfo2(val$item, trackInfo2);
	}

	@Override
	public final void onResolveError(final String lastBadHtml, final int n)
	{
		if (n == -3 || n == -1)
		{
			outer.lastBadHtml = lastBadHtml;
		}
	}

	final Shoutcastradio_1581525567_4a116eae30 outer;
	final AudioItem val$item;
}
