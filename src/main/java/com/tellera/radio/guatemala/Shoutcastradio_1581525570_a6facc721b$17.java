/*
 * Runnable that shows dialog 2 with only the item's station name and URL, clearing artist, title,
 * album and comment. It takes the same steps as the TrackInfoCallback above does for a null
 * result.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525570_a6facc721b$17 implements Runnable
{
	final AudioItem item;
	final Shoutcastradio_1581525570_a6facc721b outer;

	Shoutcastradio_1581525570_a6facc721b$17(
			final Shoutcastradio_1581525570_a6facc721b context,
			final AudioItem item)
	{
		outer = context;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// 3: progress dialog, 2: track info dialog
		outer.removeDialog(
				3);
		Shoutcastradio_1581525570_a6facc721b.access$5200(outer);
		// Every info field is overwritten, so no value from a previously shown track remains.
		outer.infoStation = item.name;
		outer.infoArtist = "";
		outer.infoTitle = "";
		outer.infoAlbum = "";
		outer.infoComment = "";
		outer.infoUrl = item.url;
		Shoutcastradio_1581525570_a6facc721b.access$5000(outer);
		outer.trackInfoShown = true;
		Shoutcastradio_1581525570_a6facc721b.access$5400(outer);
		outer
				.showDialog(2);
	}
}
