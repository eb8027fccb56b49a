/*
 * Callback bound to one outer activity and one audio item. A resolved track is passed back to the
 * outer class together with that item, and some errors record the failing URL on the outer object.
 */
package com.tellera.radio.guatemala;

final class ResolveTrackListener implements TrackResolver.ResolveListener {
    ResolveTrackListener(Shoutcastradio_1581525572_b297a6ca50 shoutcastradio_1581525572_b297a6ca50, AudioItem audioItem) {
        this.outer = shoutcastradio_1581525572_b297a6ca50;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(TrackInfo2 trackInfo) {
	    Shoutcastradio_1581525572_b297a6ca50.access$3100(outer, item, trackInfo);
    }

    @Override
    public final void onError(String url, int tracksReturned) {
        // Only codes -3 and -1 store the URL. Any other error code is ignored.
        if (tracksReturned == -3 || tracksReturned == -1) {
            outer.failedStreamUrl = url;
        }
    }
    final Shoutcastradio_1581525572_b297a6ca50 outer;
    final AudioItem item;
}
