/*
 * Fills the held activity's track-info fields from the item and the returned info, removes dialog
 * 3 and then shows dialog 2. A null trackinfo leaves artist, album and genre empty.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525568_83e9e689ed$16
	implements com.tellera.radio.guatemala.AudioBackendAdapter.TrackInfoCallback
{

	final Shoutcastradio_1581525568_83e9e689ed activity;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		Shoutcastradio_1581525568_83e9e689ed.access$5200(activity);
		activity.infoTitle = item.title;
		if (trackinfo != null)
		{
			activity.infoArtist = trackinfo.artist;
			activity.infoAlbum = trackinfo.album;
			activity.infoGenre = trackinfo.genre;
		} else
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		// The comment field is cleared whatever the info holds, and the description always comes
		// from the item.
		activity.infoComment = "";
		activity.infoDescription = item.description;
		Shoutcastradio_1581525568_83e9e689ed.access$5000(activity);
		activity.showingTrackInfo = true;
		Shoutcastradio_1581525568_83e9e689ed.access$5400(activity);
		activity.showDialog(2);
	}

	Shoutcastradio_1581525568_83e9e689ed$16(Shoutcastradio_1581525568_83e9e689ed activity, AudioItem audioitem)
	{
		this.activity = activity;
		item = audioitem;
	}
}
