/*
 * Relays a resolved track's info for the given item to the outer instance. On a resolve error it
 * keeps the returned HTML in lastBadHtml, but only for codes -3 and -1.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525571_c19edd98cc$15 implements TrackInfoResolver.ResolveListener {
    
    Shoutcastradio_1581525571_c19edd98cc$15(Shoutcastradio_1581525571_c19edd98cc radiodroid, AudioItem audioItem)
    {
        this.outer = radiodroid;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(ResolvedTrackInfo trackInfo)
    {
        Shoutcastradio_1581525571_c19edd98cc.access$3100(outer, item, trackInfo);
    }

    @Override
    public final void onResolveError(String html, int code)
    {
        if(code == -3 || code == -1)
            outer.lastBadHtml = html;
    }

    final Shoutcastradio_1581525571_c19edd98cc outer;
    final AudioItem item;
}
