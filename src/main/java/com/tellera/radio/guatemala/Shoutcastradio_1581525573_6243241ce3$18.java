/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.tellera.radio.guatemala;

import android.widget.Toast;

final class Shoutcastradio_1581525573_6243241ce3$18 implements Runnable {
    
	final Shoutcastradio_1581525573_6243241ce3 this$0;
    
	Shoutcastradio_1581525573_6243241ce3$18(Shoutcastradio_1581525573_6243241ce3 this$0)
	{
		this.this$0 = this$0;
	}
    
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The owning object serves as the toast's Context.
        Toast.makeText(
        		this$0,
        		R.string.unable_to_get_track_info,
        		Toast.LENGTH_LONG)
        		.show();
    }
    
}
