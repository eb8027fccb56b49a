package com.tellera.radio.guatemala;

/**
 * Callback that fills in the details fields and shows the details dialog once the details are loaded.
 */
final class Shoutcastradio_1581525573_3c388882ae$16 implements TrackInfoCallback {

    /** The audio item. */
    final AudioItem            val$a;

    /** The outer class instance. */
    final Shoutcastradio_1581525573_3c388882ae this$0;

    /**
     * Called when the details are loaded.
     * 
     * @param trackInfo
     *            The details, or null
     */
    @Override
    public final void onDetailsLoaded(TrackInfo trackInfo) {
        // Show the details dialog box
        this$0.removeDialog(3);
        // Dialog 3 is removed first. Missing details become empty strings so no field is left
        // null, and notes are always cleared. detailsAvailable is set before dialog 2 is shown.
        Shoutcastradio_1581525573_3c388882ae.access$5200(this$0);
        this$0.detailsTitle = val$a.title;
        if (trackInfo != null) {
            this$0.detailsGenre = trackInfo.genre;
            this$0.detailsDescription = trackInfo.description;
            this$0.detailsWebsite = trackInfo.website;
        } else {
            this$0.detailsGenre = "";
            this$0.detailsDescription = "";
            this$0.detailsWebsite = "";
        }
        this$0.detailsNotes = "";
        this$0.detailsUrl = val$a.url;
        Shoutcastradio_1581525573_3c388882ae.access$5000(this$0);
        this$0.detailsAvailable = true;
        Shoutcastradio_1581525573_3c388882ae.access$5400(this$0);
        this$0.showDialog(2);
    }

    /**
     * Create a new anonymous TrackInfoCallback instance.
     * 
     * @param audioservice
     *            The outer class instance
     * @param audioitem
     *            The audio item
     */
    Shoutcastradio_1581525573_3c388882ae$16(Shoutcastradio_1581525573_3c388882ae audioservice,
            AudioItem audioitem) {
        this$0 = audioservice;
        val$a = audioitem;
    }
}
