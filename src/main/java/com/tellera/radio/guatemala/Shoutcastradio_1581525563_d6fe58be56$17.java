package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525563_d6fe58be56$17 implements Runnable {
	final Shoutcastradio_1581525563_d6fe58be56 activity;
	final AudioItem item;
	
	Shoutcastradio_1581525563_d6fe58be56$17( Shoutcastradio_1581525563_d6fe58be56 activity, AudioItem item ) {
		this.activity = activity; this.item = item;
	}
	@Override
	public final void run()
	{
		// Same as the track info callback, but with no info, so every track field is blanked.
		activity.removeDialog(3);
		activity.cancelTrackInfoRequest();
		activity.stationName = item.name;
		activity.trackArtist = "";
		activity.trackTitle = "";
		activity.trackAlbum = "";
		activity.trackComment = "";
		activity.stationUrl = item.url;
		activity.updateTrackInfoDialog();
		activity.trackInfoShown = true;
		activity.refreshControls();
		activity.showDialog(2);
	}
}
