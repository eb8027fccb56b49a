package com.tellera.radio.guatemala;

/**
 * Same dialog as in $16 but with no track info: only title and description come from the item.
 */
final class Shoutcastradio_1581525565_ac275f371e$17
	implements Runnable
{
	final Shoutcastradio_1581525565_ac275f371e outer;
	final AudioItem item;
	
	Shoutcastradio_1581525565_ac275f371e$17(Shoutcastradio_1581525565_ac275f371e outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Shoutcastradio_1581525565_ac275f371e.access$5200(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Shoutcastradio_1581525565_ac275f371e.access$5000(outer);
		outer.trackInfoDialogShown = true;
		Shoutcastradio_1581525565_ac275f371e.access$5400(outer);
		outer.showDialog(2);
	}
}
