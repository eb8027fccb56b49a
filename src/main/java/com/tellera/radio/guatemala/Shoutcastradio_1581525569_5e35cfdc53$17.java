/*
 * Does the same steps as Shoutcastradio_1581525569_5e35cfdc53$16 with no TrackInfo: artist and
 * title come from the AudioItem, album, track, date and comment are set to empty strings, and the
 * same helper calls, flag and dialog switch follow.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525569_5e35cfdc53$17
    implements Runnable
{

    final Shoutcastradio_1581525569_5e35cfdc53 outer;
    final AudioItem item;

	Shoutcastradio_1581525569_5e35cfdc53$17(Shoutcastradio_1581525569_5e35cfdc53 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Shoutcastradio_1581525569_5e35cfdc53.access$5200(outer);
        outer.artist = item.artist;
        outer.album = "";
        outer.track = "";
        outer.date = "";
        outer.comment = "";
        outer.title = item.title;
        Shoutcastradio_1581525569_5e35cfdc53.access$5000(outer);
        outer.fromUserGesture = true;
        Shoutcastradio_1581525569_5e35cfdc53.access$5400(outer);
        outer.showDialog(2);
    }
}
