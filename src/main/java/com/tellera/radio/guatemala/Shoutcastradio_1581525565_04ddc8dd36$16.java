/*
 * Shows the info dialog for one AudioItem once its track info arrives: dialog 3 is removed, the
 * outer info fields are filled from the item and from trackInfo, and dialog 2 is shown.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525565_04ddc8dd36$16 implements TrackInfoCallback {
	final AudioItem 				
		item;

			Shoutcastradio_1581525565_04ddc8dd36$16(Shoutcastradio_1581525565_04ddc8dd36 outer,
					AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

	final Shoutcastradio_1581525565_04ddc8dd36
		outer;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Shoutcastradio_1581525565_04ddc8dd36.access$5200(outer);
        outer.infoTitle = item.title;
        // trackInfo may be null
        if(trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
    	}
        else {
            // With no track info these fields are blanked, so values left from an earlier item are
            // not shown.
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoUrl = item.url;
        Shoutcastradio_1581525565_04ddc8dd36.access$5000(outer);
        outer.itemInfoShown = true;
        Shoutcastradio_1581525565_04ddc8dd36.access$5400(outer);
        outer.showDialog(2);
    }
}
