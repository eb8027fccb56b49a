/*
 * Listener for resolving the track of one AudioItem: a resolved track goes, with that item, to the
 * owning object through access$3100, and an error only updates lastErrorMessage.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525573_6243241ce3$15 implements TrackResolver.ResolveListener {
    
    final Shoutcastradio_1581525573_6243241ce3 this$0;
    /**
     * The item sent along with each resolved track.
     */
    final AudioItem item;
    
    Shoutcastradio_1581525573_6243241ce3$15(
    		Shoutcastradio_1581525573_6243241ce3 this$1,
            AudioItem item) {
    	this.this$0 = this$1;
        this.item = item;
    }
    
    @Override
    public final void onResolved(ResolvedTrack trackInfo)
    {
        Shoutcastradio_1581525573_6243241ce3.access$3100(this$0, item, trackInfo);
    }

    /**
     * Keeps the message only for the error codes -3 and -1.
     */
    @Override
    public final void onError(String message, int errorCode)
    {
        // Any other code, for example -2, leaves lastErrorMessage as it was.
        if( (errorCode == -3) || (errorCode == -1) )
            this$0.lastErrorMessage = message;
    }
    
}
