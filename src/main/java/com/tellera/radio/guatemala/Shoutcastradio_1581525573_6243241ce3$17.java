/*
 * Runnable for an item with no song information: it removes dialog 3, keeps only the item's title
 * and image URL, and empties every other now-playing text field before showing dialog 2.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525573_6243241ce3$17 implements Runnable {
    
	final Shoutcastradio_1581525573_6243241ce3 this$0;
    final AudioItem item;
    
    Shoutcastradio_1581525573_6243241ce3$17(
    		Shoutcastradio_1581525573_6243241ce3 this$0,
            AudioItem item) {
    	this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        /**No song information*/
        Shoutcastradio_1581525573_6243241ce3.access$5200(this$0); 
		this$0.currentItemTitle = item.title;
		this$0.currentArtist = "";
		this$0.currentSongTitle = "";
		this$0.currentTrackName = "";
		// Cleared like the song fields, so no artwork from an earlier track stays set.
		this$0.currentArtworkUrl = "";
		this$0.currentImageUrl = item.imageUrl;
		Shoutcastradio_1581525573_6243241ce3.access$5000(this$0);
		// The flag is set before access$5400 and showDialog(2) run.
		this$0.showingTrackInfo = true;
		Shoutcastradio_1581525573_6243241ce3.access$5400(this$0);
		this$0.showDialog(2);
    }
}
