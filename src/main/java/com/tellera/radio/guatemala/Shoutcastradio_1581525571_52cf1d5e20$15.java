package com.tellera.radio.guatemala;

	/**
	 * Handles any response from a TrackResolver.
	 * 
	 *
	 */
	final class Shoutcastradio_1581525571_52cf1d5e20$15 implements TrackResolver.ResolveListener {
	  final Shoutcastradio_1581525571_52cf1d5e20 outer;final AudioItem item;
	  
	  Shoutcastradio_1581525571_52cf1d5e20$15(Shoutcastradio_1581525571_52cf1d5e20 object, AudioItem audioItem) {
  super();
  outer = object;
  item = audioItem;
}
		/**
		 * Passes a successful response from the TrackResolver on to the activity.
		 *  
		 * @param track2Info
		 */
		@Override
		public final void a(TrackInfo2 track2Info) {
		  Shoutcastradio_1581525571_52cf1d5e20.access$3100(outer, item, track2Info);
		}

		/**
		 * Keeps the error string for the error results -1 and -3.
		 */
		@Override
		public final void a(String errString, int errResult) {
      // For -1 and -3 the message replaces resolveError; -2 and any other code leave the previous
      // resolveError unchanged.
      switch(errResult) {
        case -1:
        case -3:
          outer.resolveError = errString;
          return;
        case -2:
        default:
          return;
      }
		}
	};
