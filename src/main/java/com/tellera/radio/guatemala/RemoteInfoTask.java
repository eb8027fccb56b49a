/*
 * Reads an audio file's tags in the background through MediaMetadataRetriever and turns them into
 * a TrackInfo2: doInBackground opens the URL passed as the first argument, read builds the result,
 * and the retriever is released whether or not that succeeds. Any runtime failure, from an
 * unreachable source to an unparsable bitrate, yields the shared empty instance.
 */
package com.tellera.radio.guatemala;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file at a URL.
 */
public class RemoteInfoTask extends BackgroundTask<String> {
    public RemoteInfoTask(TrackInfoReceiver2 receiver) {
        super(receiver);
    }

    @Override
    protected TrackInfo2 doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return read(retriever);
        } catch (RuntimeException e) {
            return TrackInfo2.empty();
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException | IOException ignored) {
            }
        }
    }

    /**
     * The description is the file's title, artist, album and year, one a line; a file with none of
     * them gives TrackInfo2.empty().
     */
    static TrackInfo2 read(MediaMetadataRetriever retriever) {
        StringBuilder description = new StringBuilder();
        for (int key : new int[]{MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR}) {
            String value = retriever.extractMetadata(key);
            if (value != null && value.trim().length() > 0) {
                // Each present, non-blank tag is trimmed, with a newline before it unless it is
                // the first: title "Song", no artist, no album and year "1999" give "Song\n1999".
                description.append(description.length() > 0 ? "\n" : "").append(value.trim());
            }
        }
        if (description.length() == 0) {
            return TrackInfo2.empty();
        }
        TrackInfo2 info = new TrackInfo2();
        info.status = 1;
        info.description = description.toString();
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrate != null) {
            // The retriever gives bits per second, so "128000" becomes 128 kbit/s; a value that is
            // not a number throws NumberFormatException, which doInBackground turns into the empty
            // result.
            info.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
        }
        return info;
    }
}
