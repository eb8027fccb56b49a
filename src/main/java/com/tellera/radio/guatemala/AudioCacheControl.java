package com.tellera.radio.guatemala;

/**
 * The cache service's API, as AudioCacheService implements it.
 */
public interface AudioCacheControl {
    /**
     * Fired on every status change of a cache item.
     */
    interface CacheStatusListener {
        void onStatusChanged(String cacheKey, CacheItem.CacheStatus status);
    }

    void setCacheKey(String cacheKey);
}
