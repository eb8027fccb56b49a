/*
 * Hands results from the track resolver to the owner: a resolved track refreshes the song displays
 * for the captured item.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525563_4b770b218a$15 implements TrackResolver.ResolveListener {
	Shoutcastradio_1581525563_4b770b218a$15(Shoutcastradio_1581525563_4b770b218a outer, final AudioItem item) {
		this.owner = outer;
		this.item = item;
	}

	@Override
	public final void onResolved(TrackInfo2 track) {
		owner.updateSongDisplays(item, track);
	}

	@Override
	public final void onError(String message, int errCode) {
		// Codes -3 and -1 store the message in resolveErrorMessage; other codes do nothing, so an
		// earlier message stays in place.
		switch (errCode) {
		case -3:
		case -1:
			owner.resolveErrorMessage = message;
			break;
		}
	}

	final AudioItem item;
	final Shoutcastradio_1581525563_4b770b218a owner;
}
