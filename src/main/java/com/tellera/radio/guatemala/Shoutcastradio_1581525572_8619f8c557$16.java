/*
 * Track-info callback for one AudioItem that closes dialog 3 and resets the activity's track
 * state. It then fills the track fields from the item and the info, refreshes and updates the
 * track views, and shows dialog 2.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525572_8619f8c557$16 implements TrackInfoCallback
{
    final Shoutcastradio_1581525572_8619f8c557 outer;
    final AudioItem item;

    Shoutcastradio_1581525572_8619f8c557$16(Shoutcastradio_1581525572_8619f8c557 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Shoutcastradio_1581525572_8619f8c557.resetTrackState(outer);
        outer.trackLabel = item.label;
        // A null info leaves the three text fields as empty strings, giving the same result as the
        // Runnable in $17.
        if(trackinfo != null)
        {
            outer.trackPrimaryText = trackinfo.primaryText;
            outer.trackSecondaryText = trackinfo.secondaryText;
            outer.trackExtraText = trackinfo.extraText;
        } else
        {
            outer.trackPrimaryText = "";
            outer.trackSecondaryText = "";
            outer.trackExtraText = "";
        }
        outer.trackNote = "";
        outer.trackDescription = item.description;
        Shoutcastradio_1581525572_8619f8c557.refreshTrackView(outer);
        // The flag is set after refreshTrackView and before updateTrackViews, so only the second
        // call sees trackInfoAvailable as true.
        outer.trackInfoAvailable = true;
        Shoutcastradio_1581525572_8619f8c557.updateTrackViews(outer);
        outer.showDialog(2);
    }
}
