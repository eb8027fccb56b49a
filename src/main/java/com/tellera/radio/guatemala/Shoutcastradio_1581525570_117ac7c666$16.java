/*
 * Runs when track details arrive for one AudioItem. It removes dialog 3, fills the outer object's
 * track-info fields from the item and the details, and sets showingTrackInfo. It then calls
 * access$5400 and shows dialog 2.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525570_117ac7c666$16
	implements TrackInfoCallback
{
	final Shoutcastradio_1581525570_117ac7c666	outer;
	final AudioItem	item;

	Shoutcastradio_1581525570_117ac7c666$16(Shoutcastradio_1581525570_117ac7c666 shoutcastradio_1581525570_117ac7c666, AudioItem audioitem)
	{
		outer = shoutcastradio_1581525570_117ac7c666;
		item = audioitem;
	}

	@Override
	public final void onDetailsLoaded(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		Shoutcastradio_1581525570_117ac7c666.access$5200(outer);
		outer.trackInfoTitle = item.title;
		// With no details, artist, album and genre are reset to empty strings so values from an
		// earlier track are not shown; the comment is always blank.
		if (trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoGenre = trackinfo.genre;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoGenre = "";
		}
		outer.trackInfoComment = "";
		outer.trackInfoDescription = item.description;
		Shoutcastradio_1581525570_117ac7c666.access$5000(outer);
		outer.showingTrackInfo = true;
		Shoutcastradio_1581525570_117ac7c666.access$5400(outer);
		outer.showDialog(2);
	}
}
