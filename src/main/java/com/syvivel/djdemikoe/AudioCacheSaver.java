package com.syvivel.djdemikoe;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files. With no map
 * registered under the name any more, the save is CANCELLED.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the saver and the updater, on AudioCacheService's channel.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sdcard)
                .build();
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each startForegroundService call needs its own startForeground.
        startForeground(R.id.audio_cache_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        Intent result = new Intent("com.example.player.AudioCacheSaver.broadcast.SAVED");
        if (map == null) {
            result.setAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
        } else {
            try {
                map.save(this, filename);
            } catch (IOException e) {
                result.setAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
            }
        }
        result.addCategory("android.intent.category.DEFAULT");
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
