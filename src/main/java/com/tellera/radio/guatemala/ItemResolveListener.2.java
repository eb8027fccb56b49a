/*
 * Forwards the outcome of resolving one AudioItem to the activity. A resolved TrackInfo2 goes to
 * onTrackResolved together with the item, while an error only records its message.
 */
package com.tellera.radio.guatemala;

final class ItemResolveListener implements TrackResolver.ResolveListener {
            final Shoutcastradio_1581525572_3bc599c108 activity;
            AudioItem item;

            ItemResolveListener(Shoutcastradio_1581525572_3bc599c108 activity, AudioItem item) {
               this.activity = activity;
               this.item = item;
            }

            @Override
            public final void onResolved(TrackInfo2 info2) {
               activity.onTrackResolved(item, info2);
            }

            @Override
            public final void onError(String message, int reason) {
               // Only the messages of these two reasons are kept.
               if (reason == -3 || reason == -1) {
                  // Any other reason code leaves resolveErrorMessage unchanged, so an earlier
                  // message stays in place.
                  activity.resolveErrorMessage = message;
               }
            }
         }
