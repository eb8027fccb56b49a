/*
 * Receives the outcome of resolving track info for one AudioItem. A result is passed, together
 * with the item, to the activity through access$3100. On an error the message is kept in
 * lastErrorMessage only for reason codes -3 and -1, and any other reason is dropped.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525562_bb067d8663$15 implements TrackResolver.ResolveListener
{
    final Shoutcastradio_1581525562_bb067d8663 activity;
    final AudioItem item;

    Shoutcastradio_1581525562_bb067d8663$15(Shoutcastradio_1581525562_bb067d8663 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        Shoutcastradio_1581525562_bb067d8663.access$3100(this.activity, this.item, trackInfo);
    }
    
    @Override
    public final void onError(String message, int errorReason)
    {
    	if (errorReason == -3 || errorReason == -1)
        {
            this.activity.lastErrorMessage = message;
        }
    }
}
