/*
 * Holds one CacheItem per key in insertion order and never reorders them, so "oldest" means added
 * first, not used least. Any setter or merge that meets a missing key creates it through item(),
 * and that creation can evict old entries and delete their files. readFrom and writeTo convert the
 * map to and from a JSON array with one object per entry. setStatus tells the status listener
 * after the lock is released.
 */
package com.tellera.radio.guatemala;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries by key (the track's URL), oldest first. Past its capacity the oldest entries
 * are dropped and their files deleted. Used from the main thread and from the loader, saver and
 * updater threads, so every method is synchronized.
 */
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onDeleted(String key, String file, boolean isSuccess);
    }

    /**
     * With capacity 0, a key added here is evicted at once by item(), so setters called on this
     * map keep nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheControl.CacheStatusListener statusListener;
    public CacheDeleteListener deleteListener;
    private final int capacity;
    /**
     * A plain LinkedHashMap in insertion order: reads and updates do not move an entry, only
     * eviction removes one.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The other map's entries replace those of this one.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // This map's lock is taken first and the other's second, so the other map cannot change
        // while it is copied.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                // A key missing here is added as the newest entry, which may evict this map's
                // oldest entries before the values are copied.
                CacheItem item = this.item(entry.getKey());
                item.fileName = entry.getValue().fileName;
                item.status = entry.getValue().status;
                item.persisted = entry.getValue().persisted;
                item.size = entry.getValue().size;
            }
        }
    }

    public synchronized boolean contains(String key) {
        return this.items.containsKey(key);
    }

    /**
     * A download of the key is kept in the cache directory.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = this.items.get(key);
        // An entry flagged persisted but with an empty file name still counts as not cached.
        return item != null && item.persisted && item.fileName.length() > 0;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        // A missing key is not added here, unlike in the setters, so reads never cause eviction.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        return this.getItem(key).status;
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            this.item(key).status = status;
        }
        // The listener runs after the lock is released, so it does not hold this map's monitor
        // while it works.
        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setPersisted(String key, boolean persisted) {
        this.item(key).persisted = persisted;
    }

    public synchronized void setSize(String key, int size) {
        this.item(key).size = size;
    }

    public void setSizeAndStatus(String key, int size, CacheItem.CacheStatus status) {
        this.setSize(key, size);
        this.setStatus(key, status);
    }

    public String getDirectory() {
        return new File(RadioApplication.context.getFilesDir(), "audio_cache").getPath();
    }

    /**
     * The same URL always gets the same name; the extension of its path is kept.
     */
    public String createFileName(String key) {
        String path = key.split("[?#]")[0];
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        String extension = dot > slash ? path.substring(dot) : "";
        // The name-based UUID is built from the whole key, query included, so two URLs that differ
        // only in their query get different names.
        return UUID.nameUUIDFromBytes(key.getBytes()) + extension;
    }

    public synchronized void setFileName(String key, String fileName) {
        this.item(key).fileName = fileName;
    }

    /**
     * The path of the key's file. A name that is not a key is taken as a file name in the cache
     * directory.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = this.items.get(key);
        // For a key that is not in the map the key itself is used as the file name, e.g. "abc.mp3"
        // gives "<files>/audio_cache/abc.mp3".
        return this.getDirectory() + "/" + (item != null ? item.fileName : key);
    }

    public synchronized String getFileName(String key) {
        return this.getItem(key).fileName;
    }

    /**
     * The key's entry, added as the newest one when missing.
     */
    private CacheItem item(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
            // Eviction is checked only when a key is added, so a map with more entries than its
            // capacity cannot come about.
            this.evict();
        }
        return item;
    }

    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> oldest = this.items.entrySet().iterator();
        // The oldest entries are removed first until the size is back at the capacity; when the
        // capacity is 0 the key just added goes too.
        while (this.items.size() > this.capacity && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            // An entry without a file name is dropped without a listener call, since there is no
            // file to delete.
            if (entry.getValue().fileName.length() > 0) {
                File file = new File(this.getDirectory(), entry.getValue().fileName);
                // A file that is already gone counts as a successful delete.
                boolean deleted = !file.exists() || file.delete();
                if (this.deleteListener != null) {
                    this.deleteListener.onDeleted(entry.getKey(), file.getPath(), deleted);
                }
            }
        }
    }

    /**
     * Reads a cache file written by writeTo.
     */
    static AudioCacheMap readFrom(File file) throws IOException {
        // The map gets the default capacity, so if the file holds more entries, the oldest ones
        // are evicted while reading and their files deleted, with no listener told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try {
            JSONArray entries = new JSONArray(Playlist.PlaylistLoader.readText(file));
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                // Entries are added in file order, so the oldest-first order written by writeTo
                // comes back unchanged.
                CacheItem item = map.item(entry.getString("key"));
                item.fileName = entry.getString("fileName");
                // An unknown status name throws IllegalArgumentException, which is reported below
                // as an IOException along with JSON errors.
                item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
                item.persisted = entry.getBoolean("persisted");
                item.size = entry.getInt("size");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("bad cache file " + file, e);
        }
        return map;
    }

    /**
     * Writes the entries as a JSON array, oldest first.
     */
    synchronized void writeTo(OutputStream out) throws IOException {
        JSONArray entries = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                CacheItem item = entry.getValue();
                entries.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
                        .put("status", item.status.name()).put("persisted", item.persisted).put("size", item.size));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try {
            // The stream is closed even when the write fails, so callers hand over a fresh stream
            // and must not use it again.
            out.write(entries.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
