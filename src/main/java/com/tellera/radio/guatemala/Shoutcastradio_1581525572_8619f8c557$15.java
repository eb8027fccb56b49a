/*
 * Resolve listener bound to a Shoutcastradio_1581525572_8619f8c557 and one AudioItem: a resolved
 * track is handed with both to the static applyTrackInfo, and some result codes store their
 * message on the activity.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525572_8619f8c557$15 implements TrackResolver.ResolveListener
{
    final Shoutcastradio_1581525572_8619f8c557 outer;
    final AudioItem item;

    Shoutcastradio_1581525572_8619f8c557$15(Shoutcastradio_1581525572_8619f8c557 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onResolved(ResolvedTrackInfo info)
    {
        Shoutcastradio_1581525572_8619f8c557.applyTrackInfo(outer, item, info);
    }

    @Override
    public final void onResult(String s, int i)
    {
        // Only codes -3 and -1 set resolverMessage; every other code is ignored.
        if (i == -3 || i == -1)
        {
            outer.resolverMessage = s;
        }
    }
}
