/*
 * Runs the same steps as the $16 callback's null-trackInfo path, in the same order. It removes
 * dialog 3, calls access$5200, and sets the info fields. Then it calls access$5000, sets
 * showingTrackInfo, calls access$5400 and shows dialog 2.
 */
package com.tellera.radio.guatemala;

    /**
     * Fallback with no track data: it blanks the track fields and keeps the item's title and
     * description.
     */
    final class Shoutcastradio_1581525565_708c3f48b8$17
        implements Runnable
    {
        final Shoutcastradio_1581525565_708c3f48b8 this$0;
        final AudioItem item;

        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            Shoutcastradio_1581525565_708c3f48b8.access$5200(this$0);
            this$0.infoTitle = item.title;
            this$0.infoTrackTitle = "";
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            // The comment is cleared as well, matching the $16 callback.
            this$0.infoComment = "";
            this$0.infoDescription = item.description;
            Shoutcastradio_1581525565_708c3f48b8.access$5000(this$0);
            this$0.showingTrackInfo = true;
            Shoutcastradio_1581525565_708c3f48b8.access$5400(this$0);
            this$0.showDialog(2);
        }

        Shoutcastradio_1581525565_708c3f48b8$17(Shoutcastradio_1581525565_708c3f48b8 this$0, AudioItem audioitem)
        {
            super();
            
			this.this$0 = this$0;
			
            item = audioitem;
        }
    }
