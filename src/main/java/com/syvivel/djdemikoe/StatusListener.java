/*
 * Callback that receives a file name with its new cache state.
 */
package com.syvivel.djdemikoe;

public interface StatusListener {

    void onStatusChanged(String filename, CacheItem.CacheState status);
}
