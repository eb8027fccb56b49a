/*
 * Runnable that closes dialog 3, fills the activity's info fields from the item's title and
 * subtitle with blank artist, album, genre and details, and then shows dialog 2.
 */
package com.tellera.radio.guatemala;

final class ShowTrackDialogTask
    implements Runnable
{

    ShowTrackDialogTask(Shoutcastradio_1581525566_f44bc75313 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Shoutcastradio_1581525566_f44bc75313.access$5200(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoDetails = "";
        activity.infoSubtitle = item.subtitle;
        Shoutcastradio_1581525566_f44bc75313.access$5000(activity);
        // Set after every info field is filled and before showDialog(2).
        activity.infoReady = true;
        Shoutcastradio_1581525566_f44bc75313.access$5400(activity);
        activity.showDialog(2);
    }

    final AudioItem item;
    final Shoutcastradio_1581525566_f44bc75313 activity;
}
