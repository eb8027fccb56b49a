/*
 * Listener that passes the resolved track for the captured item back to the outer object, and
 * stores the error message there only for error codes -3 and -1.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525570_a6facc721b$15 implements TrackResolver.Listener
{
	final AudioItem item;
	final Shoutcastradio_1581525570_a6facc721b outer;

	Shoutcastradio_1581525570_a6facc721b$15(
			final Shoutcastradio_1581525570_a6facc721b context,
			final AudioItem item)
	{
		outer = context;
		this.item = item;		
	}

	@Override
	public final void onResolved(final ResolvedTrack trackInfo)
 {
		Shoutcastradio_1581525570_a6facc721b
				.access$3100(
						outer,
						item,
						trackInfo);
	}

	@Override
	public final void onError(final String message, final int errorCode)
	{
		// Any other error code is ignored, leaving lastErrorMessage unchanged.
		if (errorCode == -3 || errorCode == -1)
		{
			outer.lastErrorMessage = message;
		}
	}
}
