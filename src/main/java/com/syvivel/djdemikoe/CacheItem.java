package com.syvivel.djdemikoe;

/**
 * One entry of an AudioCacheMap. fileName is its key, the source URL; path is the cached file.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public final String fileName;
    public String path = "";
    public CacheState state = CacheState.NONE;
    public boolean kept;
    public int progress;

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
