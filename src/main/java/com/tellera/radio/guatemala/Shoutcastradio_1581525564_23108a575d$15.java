/*
 * Passes a track resolution result to the activity. A resolved track goes to onTrackResolved along
 * with the item. Error codes -3 and -1 store the message in the activity's trackInfoError field.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525564_23108a575d$15 implements TrackResolver.ResolveListener {
	final Shoutcastradio_1581525564_23108a575d activity;
	final AudioItem item;
	
	Shoutcastradio_1581525564_23108a575d$15(Shoutcastradio_1581525564_23108a575d activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onResolved(TrackInfo2 info) {
		activity.onTrackResolved(item, info);		
	}

	@Override
	public void onError(String message, int errorCode) {
    		// Any other error code is ignored, so trackInfoError keeps its previous value.
    		switch ( errorCode ) {
    		case -3:
    			activity.trackInfoError = message;
    			break;
    		case -1:
    			activity.trackInfoError = message;
    			break;
    		}
	}

}
