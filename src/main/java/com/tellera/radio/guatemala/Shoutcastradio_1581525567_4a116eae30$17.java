package com.tellera.radio.guatemala;

/**
 * Shows the track-info view from the captured item alone, leaving artist, album, year and the
 * shoutcast field blank. Its steps and their order match the null-result path of the callback in
 * $16, closing dialog 3 first and opening dialog 2 last.
 */
final class Shoutcastradio_1581525567_4a116eae30$17 implements Runnable
{
	Shoutcastradio_1581525567_4a116eae30$17(final Shoutcastradio_1581525567_4a116eae30 outer, final AudioItem val$item)
	{
		this.outer = outer;
		this.val$item = val$item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.toggleShowTrackInfo();
		outer.trackInfoTitle = val$item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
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
