/*
 * Runnable that fills the outer activity's track fields for the captured AudioItem using only its
 * title and location. It clears artist, album, genre and comment, then removes dialog 3 and shows
 * dialog 2.
 */
package com.tellera.radio.guatemala;

	final class Shoutcastradio_1581525571_52cf1d5e20$17 implements Runnable {
	  final Shoutcastradio_1581525571_52cf1d5e20 outer;final AudioItem item;
	  
	  Shoutcastradio_1581525571_52cf1d5e20$17(Shoutcastradio_1581525571_52cf1d5e20 object, AudioItem audioItem) {
      super();
      outer = object;
      item = audioItem;
    }
	  @Override
	  public final void run() {
      // Same steps as the TrackInfo callback with no info.
      outer.removeDialog(3);
      Shoutcastradio_1581525571_52cf1d5e20.access$5200(outer);
      // Title and location come from the item itself, so they are set even though no track info
      // exists.
      outer.trackTitle = item.title;
      outer.trackArtist = "";
      outer.trackAlbum = ""; // no track info available, clear the remaining fields
      outer.trackGenre = "";
      outer.trackComment = "";
      outer.trackLocation = item.location;
      Shoutcastradio_1581525571_52cf1d5e20.access$5000(outer);
      outer.trackInfoShown = true;
      Shoutcastradio_1581525571_52cf1d5e20.access$5400(outer);
      outer.showDialog(2);
	  }  
	};
