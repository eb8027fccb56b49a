/*
 * Passes the result of resolving one track back to the owning object: success hands the stored
 * audio item and the resolved info to finishResolvingTrack, while an error only records its
 * message.
 */
package com.tellera.radio.guatemala;

/**
	Callback used while resolving the info of a track.
*/
final class Shoutcastradio_1581525570_5ff9fe582f$15 implements TrackResolver.ResolveListener {
	@Override
	public final void onTrackResolved(TrackInfo2 trackInfo) {
		outer.finishResolvingTrack(audioItem, trackInfo);
	}

	@Override
	public final void onResolveError(String message, int errorCode) {
		// Only codes -3 and -1 store the message; any other code leaves resolveErrorMessage as it
		// was.
		if (errorCode == -3 || errorCode == -1) {
			outer.resolveErrorMessage = message;
		}
	}

	final Shoutcastradio_1581525570_5ff9fe582f outer;
	final AudioItem audioItem;

	Shoutcastradio_1581525570_5ff9fe582f$15(Shoutcastradio_1581525570_5ff9fe582f activity, AudioItem audioItem) {
		super();
		outer = activity;
		this.audioItem = audioItem;
	}
}
