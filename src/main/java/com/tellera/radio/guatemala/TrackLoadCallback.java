/*
 * Resolver listener that passes a resolved track and its item on to the activity, or keeps certain
 * error messages.
 */
package com.tellera.radio.guatemala;

final class TrackLoadCallback
    implements TrackResolver.ResolveListener
{
    final Shoutcastradio_1581525566_f44bc75313 activity;
    final AudioItem item;

    TrackLoadCallback(Shoutcastradio_1581525566_f44bc75313 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResolved(ResolvedTrack track)
    {
        Shoutcastradio_1581525566_f44bc75313.access$3100(activity, item, track);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 store the message on the activity; other error codes are ignored.
        if(code == -3 || code == -1)
            activity.resolveErrorMessage = message;
    }
}
