/*
 * Fills the outer object's track-info fields for one AudioItem when no details are available. Only
 * title and description come from the item; artist, album, genre and comment are blanked. It then
 * sets showingTrackInfo and shows dialog 2, in the same order as the details callback.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525570_117ac7c666$17
	implements Runnable
{
	final Shoutcastradio_1581525570_117ac7c666	outer;
	final AudioItem	item;

	Shoutcastradio_1581525570_117ac7c666$17(Shoutcastradio_1581525570_117ac7c666 shoutcastradio_1581525570_117ac7c666, AudioItem audioitem)
	{
		outer = shoutcastradio_1581525570_117ac7c666;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Shoutcastradio_1581525570_117ac7c666.access$5200(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoGenre = "";
		outer.trackInfoComment = "";
		outer.trackInfoDescription = item.description;
		Shoutcastradio_1581525570_117ac7c666.access$5000(outer);
		outer.showingTrackInfo = true;
		Shoutcastradio_1581525570_117ac7c666.access$5400(outer);
		outer.showDialog(2);
	}
}
