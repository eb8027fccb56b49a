package com.tellera.radio.guatemala;

/**
 * Shows the track info dialog with only the title and source, clearing the other fields so values
 * from an earlier track don't remain.
 */
final class Shoutcastradio_1581525570_5ff9fe582f$17 implements Runnable {
	@Override
	public final void run() {
		// remove dialog
		outer.removeDialog(3);

		outer.hideBuffering();


		// show track name and source
		outer.trackTitle = audioItem.title;

		// didn't receive any track info
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackSource = audioItem.source;

		// update the menu
		outer.updateMenu();

		// show track info
		outer.trackInfoShown = true;
		outer.updatePlayingState();

		outer.showDialog(2);
	}

	final AudioItem audioItem;
	final Shoutcastradio_1581525570_5ff9fe582f outer;

	Shoutcastradio_1581525570_5ff9fe582f$17(Shoutcastradio_1581525570_5ff9fe582f activity,
		AudioItem audioItem) {
		super();
		this.outer = activity;
		this.audioItem = audioItem;
	}
}
