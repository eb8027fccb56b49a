/*
 * Passes the results of resolving a track back to the activity it was built with: a resolved track
 * goes, together with the stored item, to access$3100, while status text is kept only for certain
 * result codes.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525564_bb870c8928$15 implements TrackResolver.ResolveListener {
	final Shoutcastradio_1581525564_bb870c8928 activity;
	final AudioItem item;

	Shoutcastradio_1581525564_bb870c8928$15(Shoutcastradio_1581525564_bb870c8928 paramShoutcastradio_1581525564_bb870c8928, AudioItem paramAudioItem) {
		this.activity = paramShoutcastradio_1581525564_bb870c8928;
		this.item = paramAudioItem;
	}
	
	@Override
	public final void onTrackResolved(ResolvedTrack paramResolvedTrack) {
		Shoutcastradio_1581525564_bb870c8928.access$3100(this.activity, item, paramResolvedTrack);
	}
  
	@Override
	public final void onStatus(String paramString, int result) {
		// Only results -3 and -1 overwrite statusMessage; any other code leaves the earlier
		// message in place.
		if ((result == -3) || (result == -1))
			this.activity.statusMessage = paramString;
	}
}
