package com.fenvetor.newjersey;

/**
 * One entry of an audio cache map, keyed there by its source uri. Fields are read directly.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** The file at fileName holds the whole download. */
    public boolean downloaded;
    /** Absolute path of the cached file, "" when none was assigned. */
    public String fileName = "";
    /** Saved playback position. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
