/*
 * Copies artist and title from the AudioItem and album, track and date from the received TrackInfo
 * into the outer object, then calls its helpers, sets fromUserGesture and swaps dialog 3 for
 * dialog 2.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525569_5e35cfdc53$16
    implements TrackInfoListener
{

    final Shoutcastradio_1581525569_5e35cfdc53 outer;
    final AudioItem item;

	Shoutcastradio_1581525569_5e35cfdc53$16(Shoutcastradio_1581525569_5e35cfdc53 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        Shoutcastradio_1581525569_5e35cfdc53.access$5200(outer);
        outer.artist = item.artist;
        // A null TrackInfo clears album, track and date to empty strings, so no value from an
        // earlier item survives.
        if(trackInfo != null)
        {
            outer.album = trackInfo.album;
            outer.track = trackInfo.track;
            outer.date = trackInfo.date;
        } else
        {
            outer.album = "";
            outer.track = "";
            outer.date = "";
        }
        outer.comment = "";
        outer.title = item.title;
        Shoutcastradio_1581525569_5e35cfdc53.access$5000(outer);
        outer.fromUserGesture = true;
        Shoutcastradio_1581525569_5e35cfdc53.access$5400(outer);
        outer.showDialog(2);
    }
}
