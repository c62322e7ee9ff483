package com.fenvetor.newjersey;

/**
 * What a bound client may change in the audio cache: the stored playback position and the state
 * of an entry. AudioCacheService implements it.
 */
public interface CacheSession {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    void setProgress(String key, int progress);

    void onItemStatusChanged(String key, CacheItem.CacheState state);
}
