/*
 * Runs as a foreground service whose worker thread marks a finished download as cached and saves
 * the cache file. Afterwards it broadcasts SAVED or ERROR, carrying the key, path and autoplay
 * extras.
 */
package com.syvivel.djdemikoe;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Its one action, SET_DOWNLOADED, records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME: in the
 * map registered under that name, else in the file's own entries, and saves that file.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reuses the saver's notification and id, so both services show the same notification.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.player.extra.KEY");
        String path = intent.getStringExtra("com.example.player.extra.PATH");
        Intent result = new Intent("com.example.player.AudioCacheUpdater.broadcast.SAVED");
        try {
            // A registered map is changed in place, so the screen holding it sees the update. Only
            // without one is the file read, and a missing file starts from an empty map.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // The path and keep flag are set before the state, because setKeep and setState notify
            // statusListener. By then isCached is already true: kept and a non-empty path.
            map.setPath(key, path);
            map.setKeep(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
        } catch (IOException e) {
            result.setAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
        }
        result.addCategory("android.intent.category.DEFAULT");
        // Only these extras are copied, not the whole request, so AUDIO_CACHE_FILENAME is not
        // passed on.
        result.putExtra("com.example.player.extra.KEY", key);
        result.putExtra("com.example.player.extra.PATH", path);
        result.putExtra("com.example.player.extra.AUTOPLAY", intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false));
        result.putExtra("com.example.player.extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
