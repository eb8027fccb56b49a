/*
 * Receives the result of resolving one audio item. A resolved track is passed, together with that
 * item, to the activity's handler.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525566_242ad8fb49$15 implements TrackResolver.ResolveListener
{

    final Shoutcastradio_1581525566_242ad8fb49 this$0;
    final AudioItem val$item;

    @Override
    public final void onError(String errorText, int errorCode)
    {
        // Only codes -3 and -1 store their text. Any other error code leaves resolveErrorText
        // holding its earlier value.
        if(errorCode == -3 || errorCode == -1) {
			this$0.resolveErrorText = errorText;
        }
        
    }

    @Override
    public final void onResolved(TrackInfo2 trackInfo)
    {
        Shoutcastradio_1581525566_242ad8fb49.access$3100(this$0, val$item, trackInfo);
    }

    Shoutcastradio_1581525566_242ad8fb49$15(Shoutcastradio_1581525566_242ad8fb49 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
}
