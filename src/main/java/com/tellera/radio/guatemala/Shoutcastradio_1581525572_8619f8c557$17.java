/*
 * Runnable that shows track details for one AudioItem without any fetched info. It follows the
 * same steps as the $16 callback but always leaves the primary, secondary and extra texts empty,
 * so only the item's label and description appear before dialog 2 is shown.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525572_8619f8c557$17 implements Runnable
{
    final Shoutcastradio_1581525572_8619f8c557 outer;
    final AudioItem item;

    Shoutcastradio_1581525572_8619f8c557$17(Shoutcastradio_1581525572_8619f8c557 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Shoutcastradio_1581525572_8619f8c557.resetTrackState(outer);
        outer.trackLabel = item.label;
        outer.trackPrimaryText = "";
        outer.trackSecondaryText = "";
        outer.trackExtraText = "";
        outer.trackNote = "";
        outer.trackDescription = item.description;
        Shoutcastradio_1581525572_8619f8c557.refreshTrackView(outer);
        outer.trackInfoAvailable = true;
        Shoutcastradio_1581525572_8619f8c557.updateTrackViews(outer);
        outer.showDialog(2);
    }
}
