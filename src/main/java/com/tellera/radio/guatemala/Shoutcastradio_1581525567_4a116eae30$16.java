/*
 * Fills the outer screen's track-info fields from the captured item and the delivered TrackInfo,
 * then shows the info view. It closes dialog 3 first and opens dialog 2 last, after the texts and
 * height are set. Title and description always come from the item.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525567_4a116eae30$16 implements TrackInfoCallback
{
	Shoutcastradio_1581525567_4a116eae30$16(final Shoutcastradio_1581525567_4a116eae30 outer, final AudioItem val$item)
	{
		this.outer = outer;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo currentTrackInfo)
	{
		outer.removeDialog(3);
		outer.toggleShowTrackInfo();
		outer.trackInfoTitle = val$item.title;
		if (currentTrackInfo != null)
		{
			outer.trackInfoArtist = currentTrackInfo.artist;
			outer.trackInfoAlbum = currentTrackInfo.album;
			outer.trackInfoYear = currentTrackInfo.year;
		}
		else
		{
			// A null result still opens the view, showing only the item's title and description.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = val$item.description;
		outer.setTrackInfoTexts();
		outer.showingTrackInfo = true;
		outer.setTrackInfoHeight();
		outer.showDialog(2);
	}

	final Shoutcastradio_1581525567_4a116eae30 outer;
	final AudioItem val$item;
}
