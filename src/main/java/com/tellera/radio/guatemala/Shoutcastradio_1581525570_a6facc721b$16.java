/*
 * Callback that, when track info arrives, removes dialog 3, fills the outer object's info fields
 * from the captured station item and the returned TrackInfo, and then shows dialog 2.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525570_a6facc721b$16 implements TrackInfoCallback
{
	final AudioItem item;
	final Shoutcastradio_1581525570_a6facc721b outer;

	Shoutcastradio_1581525570_a6facc721b$16(
			final Shoutcastradio_1581525570_a6facc721b context,
			final AudioItem item)
	{
		outer = context;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// 3: progress dialog, 2: track info dialog
		outer
				.removeDialog(3);
		Shoutcastradio_1581525570_a6facc721b.access$5200(outer);
		outer.infoStation = item.name;

		// A null TrackInfo still shows the dialog, with artist, title and album set to empty
		// strings rather than left over from an earlier track.
		if (trackInfo != null)
		{
			outer.infoArtist = trackInfo.artist;
			outer.infoTitle = trackInfo.title;
			outer.infoAlbum = trackInfo.album;
		}

		else
		{
			outer.infoArtist = "";
			outer.infoTitle = "";
			outer.infoAlbum = "";
		}

		outer.infoComment = "";
		// The URL and station name always come from the item, not from the returned track info.
		outer.infoUrl = item.url;
		Shoutcastradio_1581525570_a6facc721b.access$5000(outer);
		outer.trackInfoShown = true;
		Shoutcastradio_1581525570_a6facc721b.access$5400(outer);
		outer
				.showDialog(2);
	}
}
