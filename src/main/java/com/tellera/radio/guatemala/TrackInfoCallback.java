/*
 * Fills the activity's dialog fields from the item and, when present, from the received track
 * info, then calls access$5000 and access$5400 around setting trackDialogShown, after removing
 * dialog 3, and finally shows dialog 2.
 */
package com.tellera.radio.guatemala;

final class TrackInfoCallback implements TrackInfoListener {
    final Shoutcastradio_1581525566_78a0464909 outer;
    final AudioItem item;

    TrackInfoCallback(Shoutcastradio_1581525566_78a0464909 activity, AudioItem audioItem) {
        super();
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	outer.removeDialog(3);
    	Shoutcastradio_1581525566_78a0464909.access$5200(outer);
    	outer.dialogTitle = item.title;
    	// With no track info, artist, song and album are blanked, so the dialog still opens with
    	// only the item's title and URL.
    	if (null != trackInfo) {
    		outer.dialogArtist = trackInfo.artist;
    		outer.dialogSong = trackInfo.song;
    		outer.dialogAlbum = trackInfo.album;
    	} else {
    		outer.dialogArtist = "";
    		outer.dialogSong = "";
    		outer.dialogAlbum = "";
    	}
    	outer.dialogComment = "";
    	outer.dialogUrl = item.url;
        Shoutcastradio_1581525566_78a0464909.access$5000(outer);
        outer.trackDialogShown = true;
        Shoutcastradio_1581525566_78a0464909.access$5400(outer);
    	outer.showDialog(2);
    }
}
