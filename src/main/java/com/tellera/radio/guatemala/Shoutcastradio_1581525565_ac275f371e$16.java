/*
 * Fills the outer object's info fields from the captured item and the received TrackInfo, removes
 * dialog 3 and then shows dialog 2.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525565_ac275f371e$16
	implements TrackInfoCallback
{
	final  AudioItem item;
	final Shoutcastradio_1581525565_ac275f371e outer;
	
	Shoutcastradio_1581525565_ac275f371e$16(Shoutcastradio_1581525565_ac275f371e outer, AudioItem item)
	{
		this.outer = outer;
		this.item =item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		Shoutcastradio_1581525565_ac275f371e.access$5200(outer);
		outer.infoTitle = item.title;
		// A null TrackInfo sets artist, album and genre to empty strings rather than null; title
		// and description come from the item in both cases.
		if(info != null)
		{
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoGenre = info.genre;
		} else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Shoutcastradio_1581525565_ac275f371e.access$5000(outer);
		outer.trackInfoDialogShown = true;
		Shoutcastradio_1581525565_ac275f371e.access$5400(outer);
		outer.showDialog(2);
	}
}
