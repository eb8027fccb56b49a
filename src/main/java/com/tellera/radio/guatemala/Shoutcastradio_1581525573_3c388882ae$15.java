package com.tellera.radio.guatemala;

/**
 * ResolveListener implementation that receives the result of resolving an audio item.
 */
final class Shoutcastradio_1581525573_3c388882ae$15 implements TrackResolver.ResolveListener {

    /** The audio item. */
    final AudioItem            val$a;

    /** The outer class instance. */
    final Shoutcastradio_1581525573_3c388882ae this$0;

    /**
     * Called when track details are resolved.
     * 
     * @param trackInfo
     *            The track details
     */
    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        // Hands the resolved details, together with the item they were resolved for, to the outer
        // instance.
        Shoutcastradio_1581525573_3c388882ae.access$3100(this$0, val$a, trackInfo);
    }

    /**
     * Called when an error is encountered.
     * 
     * @param errorMessage
     *            The error message
     * @param errorCode
     *            The error code
     */
    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only these error codes are kept as the last resolve error
        if (errorCode == -3 || errorCode == -1) {
            // Any other code is ignored and leaves the previous resolveError in place.
            this$0.resolveError = errorMessage;
        }
    }

    /**
     * Create a new anonymous ResolveListener instance.
     * 
     * @param audioservice
     *            The outer class instance
     * @param audioitem
     *            The audio item
     */
    Shoutcastradio_1581525573_3c388882ae$15(Shoutcastradio_1581525573_3c388882ae audioservice,
            AudioItem audioitem) {
        this$0 = audioservice;
        val$a = audioitem;
    }
}
