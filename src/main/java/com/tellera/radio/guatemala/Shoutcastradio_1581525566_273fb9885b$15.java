/*
 * Listens for the stream resolution of one audio item, recording some error messages on the
 * activity and handing a successful result back to it.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525566_273fb9885b$15 implements StreamResolver.ResolveListener {

	final Shoutcastradio_1581525566_273fb9885b this$0;
	final AudioItem item;
	
	Shoutcastradio_1581525566_273fb9885b$15(Shoutcastradio_1581525566_273fb9885b mainactivity,
			AudioItem audioitem) {

		super();
		this.this$0 = mainactivity;
		this.item = audioitem;
	}

	@Override
	public final void onError(String errormessage, int errorcode) {

		// Only error codes -3 and -1 store the message in resolveError; any other code leaves it
		// unchanged.
		if (errorcode == -3 || errorcode == -1) {

			this.this$0.resolveError = errormessage;
		}
	}

	@Override
	public final void onResolved(TrackInfo2 trackinfo2) {
		
		// The activity receives both the item this listener was made for and the resolved track
		// info.
		Shoutcastradio_1581525566_273fb9885b.access$3100(this$0, item, trackinfo2);
	}
}
