package com.tellera.radio.guatemala;

/**
 * Shows the details dialog with only title and url, the same as the null-details case of the
 * details callback.
 */
final class Shoutcastradio_1581525573_3c388882ae$17 implements Runnable {

    /** The outer class instance. */
    final Shoutcastradio_1581525573_3c388882ae this$0;

    /** The audio item. */
    final AudioItem            val$a;

    /**
     * Removes dialog 3 and shows the details dialog with empty details.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Shoutcastradio_1581525573_3c388882ae.access$5200(this$0);
        this$0.detailsTitle = val$a.title;
        this$0.detailsGenre = "";
        this$0.detailsDescription = "";
        this$0.detailsWebsite = "";
        this$0.detailsNotes = "";
        this$0.detailsUrl = val$a.url;
        Shoutcastradio_1581525573_3c388882ae.access$5000(this$0);
        this$0.detailsAvailable = true;
        Shoutcastradio_1581525573_3c388882ae.access$5400(this$0);
        this$0.showDialog(2);
    }

    /**
     * Create a new anonymous runnable instance.
     * 
     * @param audioservice
     *            The outer class instance
     * @param audioitem
     *            The audio item
     */
    Shoutcastradio_1581525573_3c388882ae$17(Shoutcastradio_1581525573_3c388882ae audioservice,
            AudioItem audioitem) {
        this$0 = audioservice;
        val$a = audioitem;
    }
}
