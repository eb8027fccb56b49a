package com.tellera.radio.guatemala;

/**
 * One cache entry: the downloaded file's name in the cache directory, its status, whether the
 * download is kept (persisted), and its size.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public String fileName = "";
    public CacheStatus status = CacheStatus.NONE;
    public boolean persisted;
    public int size;

    /**
     * The shared item for keys that are not tracked; not to be changed.
     */
    static CacheItem empty() {
        return EMPTY;
    }
}
