/*
 * Receives the result of resolving one AudioItem for the outer activity. A resolved track is
 * passed with the item to access$3100. An error message is stored in resolveErrorMessage only for
 * types -3 and -1, and other errors are dropped.
 */
package com.tellera.radio.guatemala;

    final class Shoutcastradio_1581525565_708c3f48b8$15 implements TrackResolver.ResolveListener
    {
        final Shoutcastradio_1581525565_708c3f48b8 this$0;
        final AudioItem item;

        @Override
        public final void onResult(ResolvedTrack resolvedTrackInfo)
        {
            Shoutcastradio_1581525565_708c3f48b8.access$3100(this$0, item, resolvedTrackInfo);
        }

        @Override
        public final void onError(final String errorMessage, final int type)
        {
			// Only these error types keep their message for the activity
			if (type == -3 || type == -1 )
			{
                this$0.resolveErrorMessage = errorMessage;
			}
        }

        /**
         * Captures the activity and the item whose resolution this listener reports.
         */
        Shoutcastradio_1581525565_708c3f48b8$15(Shoutcastradio_1581525565_708c3f48b8 this$0, AudioItem audioitem)
        {
        	super();
			
        	this.this$0 = this$0;
        	
        	item = audioitem;
        	
        }
    }
