/*
 * Fills the outer activity's track fields for one AudioItem from a TrackInfo result, then removes
 * dialog 3 and shows dialog 2. The activity and the item are captured when the callback is built
 * and are read only when it fires.
 */
package com.tellera.radio.guatemala;

	final class Shoutcastradio_1581525571_52cf1d5e20$16 implements TrackInfoCallback {
	  final Shoutcastradio_1581525571_52cf1d5e20 outer;final AudioItem item;
	  
	  Shoutcastradio_1581525571_52cf1d5e20$16(Shoutcastradio_1581525571_52cf1d5e20 object, AudioItem audioItem) {
	    super();
	    outer = object;
	    item = audioItem;
	  }
		@Override
		public final void a(TrackInfo trackInfo) {

      outer.removeDialog(3);
      Shoutcastradio_1581525571_52cf1d5e20.access$5200(outer);
      outer.trackTitle = item.title;
      // A null trackInfo still leads to the dialog. Artist, album and genre become empty strings,
      // so values from an earlier track are not shown.
      if (trackInfo != null) {
        outer.trackArtist = trackInfo.artist;
        outer.trackAlbum = trackInfo.album;
        outer.trackGenre = trackInfo.genre;
      }else {
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
      }
      outer.trackComment = "";
      outer.trackLocation = item.location;
      Shoutcastradio_1581525571_52cf1d5e20.access$5000(outer);
      outer.trackInfoShown = true;
      Shoutcastradio_1581525571_52cf1d5e20.access$5400(outer);
      outer.showDialog(2);
		}	  
	};
