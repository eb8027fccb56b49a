package com.tellera.radio.guatemala;

import android.os.AsyncTask;

/**
 * A cancellable track-info lookup. Its result goes to the receiver on the main thread, unless the
 * task was cancelled.
 */
public abstract class BackgroundTask<P> extends AsyncTask<P, Void, TrackInfo2> {
    private final TrackInfoReceiver2 receiver;

    protected BackgroundTask(TrackInfoReceiver2 receiver) {
        this.receiver = receiver;
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        this.receiver.onTrackInfoReceived(info != null ? info : TrackInfo2.empty());
    }
}
