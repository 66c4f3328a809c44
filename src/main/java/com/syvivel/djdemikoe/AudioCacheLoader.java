package com.syvivel.djdemikoe;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files and registers its map under that name.
 * Every broadcast carries the extras of the request (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
        Intent result = new Intent("com.example.player.AudioCacheLoader.broadcast.LOADED");
        try {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result.setAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException e) {
            result.setAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
        }
        result.addCategory("android.intent.category.DEFAULT");
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
