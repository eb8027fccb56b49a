/*
 * Shows track info for one item in the outer activity. It removes dialog 3 and fills the info
 * fields, then sets showingTrackInfo and shows dialog 2. A null trackInfo blanks the track title,
 * artist and album rather than leaving values from an earlier call. The title and description
 * always come from the item itself.
 */
package com.tellera.radio.guatemala;

    final class Shoutcastradio_1581525565_708c3f48b8$16 implements TrackInfoCallback
    {
        final Shoutcastradio_1581525565_708c3f48b8 this$0;
        final AudioItem item;

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Every info field is assigned before showDialog(2) runs.
            this$0.removeDialog(3);
            Shoutcastradio_1581525565_708c3f48b8.access$5200(this$0);
            this$0.infoTitle = item.title;

            if (trackInfo != null)
            {  
                this$0.infoTrackTitle = trackInfo.title;

                this$0.infoArtist = trackInfo.artist;
                
                this$0.infoAlbum = trackInfo.album;
            } else
            {
                this$0.infoTrackTitle = "";
                this$0.infoArtist = "";
                this$0.infoAlbum = "";
            }
            
            // The comment field is cleared on both paths.
            this$0.infoComment = "";
            
            this$0.infoDescription = item.description;

            Shoutcastradio_1581525565_708c3f48b8.access$5000(this$0);
            this$0.showingTrackInfo = true;
            Shoutcastradio_1581525565_708c3f48b8.access$5400(this$0);
            this$0.showDialog(2);
        }

        Shoutcastradio_1581525565_708c3f48b8$16(Shoutcastradio_1581525565_708c3f48b8 this$0, AudioItem audioitem)
        {
            super();
			
			this.this$0 = this$0;
            
			item = audioitem;
			
        }
    }
