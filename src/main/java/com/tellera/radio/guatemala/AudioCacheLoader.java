/*
 * Runs on the IntentService's worker thread, one request at a time, and answers each request with
 * exactly one local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The requested
 * file name and the merge-and-delete flag go back in that broadcast, so a receiver can tell which
 * load it answers.
 */
package com.tellera.radio.guatemala;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file of the app's files folder into an AudioCacheMap and registers the map under
 * the file's name before it reports LOADED; FILE_NOT_FOUND or ERROR otherwise.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.tellera.radio.guatemala.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.tellera.radio.guatemala.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The name is looked up in the app's private files folder, so it must be a bare file name,
        // not a path.
        File file = this.getFileStreamPath(filename);
        String result;
        if (!file.isFile()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // The map is registered before the broadcast is sent, so a receiver of LOADED can
                // already fetch it by the same file name.
                AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(file));
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                // A malformed file, such as one with an unknown status name, lands here as well as
                // a read failure.
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.tellera.radio.guatemala.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The flag is only passed back, false when the request had none; this service does not act
        // on it.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
