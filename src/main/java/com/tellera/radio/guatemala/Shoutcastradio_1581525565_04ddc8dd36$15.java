/*
 * Resolve listener for one AudioItem: on success it passes outer, the item and the resolved
 * TrackInfo2 to access$3100; on error it keeps the message in outer.lastErrorMessage only for
 * codes -3 and -1 and ignores every other code.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525565_04ddc8dd36$15 implements TrackResolver.ResolveListener {
	final AudioItem 				
		item;

			Shoutcastradio_1581525565_04ddc8dd36$15(Shoutcastradio_1581525565_04ddc8dd36 outer,
					AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

	final Shoutcastradio_1581525565_04ddc8dd36
		outer;

	@Override
	public final void onResolved(TrackInfo2 trackInfo) {
        Shoutcastradio_1581525565_04ddc8dd36.access$3100(outer, item, trackInfo);
	}
	
	@Override
	public final void onError(String errorMsg, int errorCode) {
    	if(errorCode == -3
    			|| errorCode == -1) {
            outer.lastErrorMessage = errorMsg;
        }     	
    }
}
