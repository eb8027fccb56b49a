package com.tellera.radio.guatemala;

/**
 * Shows the track info dialog once info arrives. A null result still shows it, with artist, album
 * and genre cleared so values from an earlier track don't remain.
 */
final class Shoutcastradio_1581525570_5ff9fe582f$16 implements TrackInfoCallback {
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// remove dialog
		outer.removeDialog(3);

		outer.hideBuffering();

		// title shown in the UI
		outer.trackTitle = audioItem.title;

		// receive track info
		if (trackInfo != null) {
			// received track info
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackGenre = trackInfo.genre;
		} else {
			// didn't receive any track info
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}

		outer.trackComment = "";
		outer.trackSource = audioItem.source;

		// update the menu
		outer.updateMenu();

		// show track info
		outer.trackInfoShown = true;

		outer.updatePlayingState();
		outer.showDialog(2);
	}

	final Shoutcastradio_1581525570_5ff9fe582f outer;
	final AudioItem audioItem;

	Shoutcastradio_1581525570_5ff9fe582f$16(Shoutcastradio_1581525570_5ff9fe582f activity, AudioItem audioItem) {
		super();
		outer = activity;
		this.audioItem = audioItem;
	}

}
