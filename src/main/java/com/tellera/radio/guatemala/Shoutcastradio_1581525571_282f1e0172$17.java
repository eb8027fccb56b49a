/*
 * Runnable that shows dialog 2 for one AudioItem without fetched info. It takes the same steps as
 * the info callback does with a null result: it uses the item's title and subtitle and blanks
 * artist, album, year and comment.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525571_282f1e0172$17
implements Runnable {
    final Shoutcastradio_1581525571_282f1e0172 outer;
    final AudioItem item;

    Shoutcastradio_1581525571_282f1e0172$17(Shoutcastradio_1581525571_282f1e0172 shoutcastradio_1581525571_282f1e0172, AudioItem audioItem) {
        this.outer = shoutcastradio_1581525571_282f1e0172;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Shoutcastradio_1581525571_282f1e0172.access$5200(this.outer);
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackComment = "";
        this.outer.trackSubtitle = this.item.subtitle;
        Shoutcastradio_1581525571_282f1e0172.access$5000(this.outer);
        // Set between access$5000 and access$5400, in the same order as the callback path.
        this.outer.trackInfoRequested = true;
        Shoutcastradio_1581525571_282f1e0172.access$5400(this.outer);
        this.outer.showDialog(2);
    }
}
