/*
 * Forwards a track resolver's result to the activity for the given audio item, and records the key
 * of statuses it treats as failures.
 */
package com.tellera.radio.guatemala;

final class TrackResolveListener
			implements TrackResolver.ResolveListener {

		final Shoutcastradio_1581525572_ca5b469888 activity;
		final AudioItem item;

		TrackResolveListener(Shoutcastradio_1581525572_ca5b469888 activity,
				AudioItem ai) {

			this.activity = activity;
			item = ai;
		}

		@Override
		public final void onResolved(ResolvedTrack track) {

			Shoutcastradio_1581525572_ca5b469888.onTrackResolved(activity, item, track);
		}

		@Override
		public final void onStatus(String key, int status) {

			// Only statuses -3 and -1 store the key; every other status is ignored.
			if (status == -3 ||
					status == -1) {
				activity.failedTrackKey = key;
			}
		}

	}
