/*
 * Runnable that shows the info dialog for one audio item using only the item's name and URL, with
 * no track details at all.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525566_242ad8fb49$17
    implements Runnable
{

    final Shoutcastradio_1581525566_242ad8fb49 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // Same fields as the track-info callback, but artist, title and album are always empty.
        this$0.removeDialog(3);
        Shoutcastradio_1581525566_242ad8fb49.access$5200(this$0);
        this$0.infoName = val$item.name;
        this$0.infoArtist = "";
        this$0.infoTitle = "";
        this$0.infoAlbum = "";
        this$0.infoComment = "";
        this$0.infoUrl = val$item.url;
        Shoutcastradio_1581525566_242ad8fb49.access$5000(this$0);
        // The flag and the accessor calls run in the same order as in the track-info callback.
        // Both paths therefore leave the activity's info state alike before dialog 2 is shown.
        this$0.infoDialogRequested = true;
        Shoutcastradio_1581525566_242ad8fb49.access$5400(this$0);
        this$0.showDialog(2);
    }

    Shoutcastradio_1581525566_242ad8fb49$17(Shoutcastradio_1581525566_242ad8fb49 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
}
