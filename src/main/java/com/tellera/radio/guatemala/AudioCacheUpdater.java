package com.tellera.radio.guatemala;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the map registered
 * under that file's name, or else the file itself, gets the key's file as a kept download, and the
 * file is written. Reports SAVED or ERROR with the key, path and autoplay extras. Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.tellera.radio.guatemala.extra.";
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        this.startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        String filename = intent.getStringExtra(PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "KEY");
        String path = intent.getStringExtra(PREFIX + "PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            File file = this.getFileStreamPath(filename);
            if (map == null) {
                map = file.isFile() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            }
            map.setFileName(key, new File(path).getName());
            map.setPersisted(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.writeTo(this.openFileOutput(filename, MODE_PRIVATE));
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.tellera.radio.guatemala.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "KEY", key);
        broadcast.putExtra(PREFIX + "PATH", path);
        broadcast.putExtra(PREFIX + "AUTOPLAY", intent.getBooleanExtra(PREFIX + "AUTOPLAY", false));
        broadcast.putExtra(PREFIX + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(PREFIX + "AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        this.stopForeground(true);
    }
}
