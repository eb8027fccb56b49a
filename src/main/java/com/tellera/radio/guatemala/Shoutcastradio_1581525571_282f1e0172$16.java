/*
 * Callback that, once track info arrives for one AudioItem, removes dialog 3, fills the outer
 * class's track fields from the item and the info, and shows dialog 2. All fields are set before
 * access$5000, access$5400 and showDialog(2) run, so the new track's values are already in place
 * when those calls happen.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525571_282f1e0172$16
implements TrackInfoCallback {
    final Shoutcastradio_1581525571_282f1e0172 outer;
    final AudioItem item;

    Shoutcastradio_1581525571_282f1e0172$16(Shoutcastradio_1581525571_282f1e0172 shoutcastradio_1581525571_282f1e0172, AudioItem audioItem) {
        this.outer = shoutcastradio_1581525571_282f1e0172;
        this.item = audioItem;
    }

    @Override
    public final void onInfoReady(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Shoutcastradio_1581525571_282f1e0172.access$5200(this.outer);
        this.outer.trackTitle = this.item.title;
        // A null result still leads to dialog 2, with artist, album and year blanked rather than
        // left over from an earlier track.
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackYear = trackInfo.year;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        this.outer.trackComment = "";
        this.outer.trackSubtitle = this.item.subtitle;
        Shoutcastradio_1581525571_282f1e0172.access$5000(this.outer);
        this.outer.trackInfoRequested = true;
        Shoutcastradio_1581525571_282f1e0172.access$5400(this.outer);
        this.outer.showDialog(2);
    }
}
