/*
 * Reads the tags of one bundled audio file on the BackgroundTask's worker, and turns any read
 * failure into an empty TrackInfo2; the receiver is passed on to BackgroundTask.
 */
package com.tellera.radio.guatemala;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file bundled in the app's assets.
 */
public class AssetInfoTask extends BackgroundTask<AssetFileDescriptor> {
    public AssetInfoTask(TrackInfoReceiver2 receiver) {
        super(receiver);
    }

    @Override
    protected TrackInfo2 doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read; its offset and length are needed because an asset
            // descriptor points into a region of the packaged app file, not at a file of its own.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return RemoteInfoTask.read(retriever);
        } catch (RuntimeException e) {
            return TrackInfo2.empty();
        } finally {
            // Runs after either return, so the retriever and the descriptor are freed whether or
            // not the tags were read.
            try {
                retriever.release();
                files[0].close();
            } catch (RuntimeException | IOException ignored) {
            }
        }
    }
}
