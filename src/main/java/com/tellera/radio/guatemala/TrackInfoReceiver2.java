package com.tellera.radio.guatemala;

/**
 * Receives the result of a track-info lookup, on the main thread.
 */
public interface TrackInfoReceiver2 {
    void onTrackInfoReceived(TrackInfo2 info);
}
