/*
 * Passes a resolved track and its audio item on to onTrackResolved for the outer object; on error
 * codes -3 or -1, it records the failing URL in the outer object's failedUrl.
 */
package com.tellera.radio.guatemala;

final class ResolveAudioItemListener implements TrackResolver.ResolveListener {

	final Shoutcastradio_1581525568_934e87edc8 outer;
	
	final AudioItem item;
	
	ResolveAudioItemListener(Shoutcastradio_1581525568_934e87edc8 tuner, AudioItem item) {
		outer = tuner;
		this.item = item;
	}
	
	@Override
	public final void onResolved(TrackInfo2 track) {
    	Shoutcastradio_1581525568_934e87edc8.onTrackResolved(outer, item, track);
	}
	
	@Override
	public final void onError(String url, int i) {
		if (i == -3 || i == -1) outer.failedUrl = url;
	}
	
}
