package com.syvivel.djdemikoe;

/**
 * What the screen asks of the download cache, keyed by source URL.
 */
public interface AudioCacheController {

    void setItemStatus(String filename, CacheItem.CacheState status);

    void setItemProgress(String filename, int progress);

    String getCachedPath(String filename);

    boolean isCachedFile(String filename);

    void setItemKeep(String filename, boolean keep);

    CacheItem getCacheItem(String filename);

    boolean hasItem(String filename);

    boolean deleteCachedFile(String origFile);
}
