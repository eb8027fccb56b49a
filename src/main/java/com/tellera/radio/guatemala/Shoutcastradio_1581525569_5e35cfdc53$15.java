/*
 * Forwards a resolved track, along with the AudioItem this listener was built with, to
 * Shoutcastradio_1581525569_5e35cfdc53 through access$3100, and stores error messages on that
 * object.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525569_5e35cfdc53$15
    implements TrackResolver.Listener
{

    final Shoutcastradio_1581525569_5e35cfdc53 outer;
    final AudioItem item;

	Shoutcastradio_1581525569_5e35cfdc53$15(Shoutcastradio_1581525569_5e35cfdc53 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResolved(ResolvedTrack trackInfo)
    {
        Shoutcastradio_1581525569_5e35cfdc53.access$3100(outer, item, trackInfo);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -1 and -3 set fileResolveError; any other code is ignored and leaves the
        // previous value.
        switch (code)
        {
        case -1: 
        case -3: 
            outer.fileResolveError = message;
            break;
        }
    }
}
