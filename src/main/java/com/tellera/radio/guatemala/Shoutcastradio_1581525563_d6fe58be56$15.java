/*
 * Forwards a resolved track, with the item it was created for, to the activity, and records the
 * failing key only for error codes -3 and -1.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525563_d6fe58be56$15 
implements com.tellera.radio.guatemala.TrackResolver.ResolveListener {

	final Shoutcastradio_1581525563_d6fe58be56 activity;
	final AudioItem item;
	
	Shoutcastradio_1581525563_d6fe58be56$15( Shoutcastradio_1581525563_d6fe58be56 activity, AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResolved( ResolvedTrackInfo trackInfo )
	{
		activity.onTrackInfoResolved( item, trackInfo );
	}

	@Override
	public final void onError( String trackInfoKey, int error )
	{
		// Any other error code is ignored.
		if( error == -3 || error == -1 ) activity.failedTrackInfoKey = trackInfoKey;
	}
}
