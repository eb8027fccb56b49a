/*
 * Handles the result of resolving one audio item's track: a resolved TrackInfo2 is passed, along
 * with the captured item, to the outer object's access$3100, and some status codes store their
 * message.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525568_2a719da235$15 implements TrackResolver.ResolveListener {

	final Shoutcastradio_1581525568_2a719da235 this$0;
	final AudioItem val$item;

	Shoutcastradio_1581525568_2a719da235$15(Shoutcastradio_1581525568_2a719da235 shoutcastradiofree, AudioItem audioitem) {
		this$0 = shoutcastradiofree;
		val$item = audioitem;
	}

	@Override
	public final void onResolved(TrackInfo2 trackinfo2) {
		Shoutcastradio_1581525568_2a719da235.access$3100(this$0, val$item, trackinfo2);
	}

	@Override
	public final void onStatus(String s, int i) {
		// Only codes -3 and -1 store s in resolveMessage; any other code is ignored.
		if (i == -3 || i == -1) {
			this$0.resolveMessage = s;
		}
	}
}
