/*
 * Keeps an in-memory map of downloaded audio files, keyed by source address, and drives the worker
 * services that download files and load, save and update cache files. Requests arrive through
 * onStartCommand actions or through the AudioCacheController methods reached via the binder. Each
 * request starts a worker with an intent, and the matching receiver registered in onCreate updates
 * the map, the counters and the pending sets, then rebroadcasts an AudioCache event locally. A
 * static registry holds maps by cache filename so several files can be known at once, and
 * currentFile selects which map is active. While activeDownloads is above zero the service stays
 * in the foreground; when it returns to zero, unsaved changes are saved and the foreground
 * notification is removed.
 */
package com.syvivel.djdemikoe;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Registry shared by every instance, created lazily in registerCacheMap and keyed by cache
     * filename. It outlives a destroyed service, which is why onDestroy detaches the callbacks
     * from the active map.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Name of the cache file whose map is active, empty until setCurrentFile runs. It fills in for
     * a missing FILENAME extra on save and load, and it is attached to each download so the
     * downloader receiver can tell whether a result belongs to the active map.
     */
    String currentFile = "";
    LocalBroadcastManager broadcastManager;

    /**
     * Name of the cache file a loader is running for. loadCache refuses to start a second load for
     * the same name. It is cleared by LOADED for the current file, by CANCELLED, and by
     * FILE_NOT_FOUND or ERROR for a matching name.
     */
    private String loadingFile;
    /**
     * A load that waits for the running save to end. Every saver outcome starts this load and
     * clears it, and loadCache and LOADED also clear it when the name matches.
     */
    private String queuedLoadFile = "";
    /**
     * Name of the cache file being saved, or empty. startSave skips a repeat save of that name,
     * and the saver receiver ignores broadcasts for any other name.
     */
    private String pendingSaveFile;

    /**
     * Number of downloads this service counted when it called startForeground. Each finish, cancel
     * or error for a tracked download lowers it by one and floors it at 0; reaching 0 saves
     * changes and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Compared with lastActivityTime by hasUnsavedChanges. It is set only when the saver reports
     * SAVED for the pending file.
     */
    private long lastSaveTime;
    /**
     * Raised by every status change and by each successful load. If activity is at 2000 and the
     * last save was at 1500, there are unsaved changes.
     */
    private long lastActivityTime;

    /**
     * Source addresses with a download in flight. It is created on first use and reset to null
     * once emptied, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Optional outside listener; statusCallback forwards each status change to it after the
     * broadcast, when it is non-null.
     */
    private StatusListener statusListener;

    /**
     * The map reports each removed entry here. A true result broadcasts DELETED; a false result
     * broadcasts an error naming the cached path.
     */
    private AudioCacheMap.MapCallback deleteCallback = new AudioCacheMap.MapCallback() {
        @Override
        public final void onRemoved(String filename, String cachedPath, boolean result) {
            if (result) {
                broadcastDeleted(filename, cachedPath);
            } else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, cachedPath));
            }
        }
    };

    /**
     * This field initializer runs before onCreate, so onCreate replaces the map only when it is
     * null or the shared EMPTY_MAP.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Installed on every map this service makes active. Stamping lastActivityTime first means any
     * state change makes hasUnsavedChanges true until the next save. The state is sent by its enum
     * name.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheState status) {
            lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.example.player.extra.STATUS", status.name());
            intent.putExtra("com.example.player.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * The builder is built once and then shared by the download start and every progress update.
     * Values such as progress stay in it between builds, so each caller sets the fields it needs
     * before building. The channel id must match the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each bind gets a new binder that wraps this service; clients reach the AudioCacheController
     * methods through it.
     */
    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again after
     * all clients have unbound.
     */
    @Override // android.app.Service
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        // Must be set before any receiver is registered or any broadcast helper runs, since all of
        // them use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The channel is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // After onDestroy cacheMap is null, so a new map is made if the instance is created again.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusListener = statusCallback;
        // Each receiver is registered only when it is not already present. Every filter includes
        // the DEFAULT category, so only broadcasts that carry that category match.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.player.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.player.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.player.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.player.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.player.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Resets the save guard together with registration, so no save is considered in
                // progress at start.
                pendingSaveFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.player.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Resets the load guard in the same way, so the first loadCache call is never
                // blocked.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.player.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override // android.app.Service
    public void onDestroy() {
        // Receivers are unregistered first, so no worker broadcast can act on a map that is about
        // to be detached. Each guard string is reset with its receiver.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This runs after pendingSaveFile is cleared, so a save of currentFile still starts even
        // if one was outstanding. It must come before cacheMap is nulled, because startSave does
        // nothing without a map.
        saveIfChanged();
        if (cacheMap != null) {
            // The map may stay in the static registry, so its callbacks are removed to stop it
            // calling into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override // android.app.Service
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action is read without a null check. START and SET_ITEM do nothing beyond starting
        // the service. START_NOT_STICKY means the system does not restart the service after
        // killing it.
        String action = intent.getAction();
        if (!action.equals("com.example.player.AudioCache.action.START")) {
            if (action.equals("com.example.player.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                // With no filename extra, the active cache file is saved.
                if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
                // When ONLY_IF_CHANGED is true, the save runs only if there was activity after the
                // last save; otherwise it always runs.
                if (!intent.getBooleanExtra("com.example.player.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.example.player.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                // With no filename extra, the active cache file is reloaded.
                if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
                loadCache(filename);
            } else if (!action.equals("com.example.player.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.example.player.AudioCache.action.DOWNLOAD")) {
                    String address = intent.getStringExtra("com.example.player.extra.FROM_URI");
                    // OVERWRITE and AUTOPLAY default to false; the autoplay PendingIntent may be
                    // absent, in which case null is passed.
                    download(address, intent.getBooleanExtra("com.example.player.extra.OVERWRITE", false), intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false), intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.example.player.AudioCache.action.DELETE")) {
                    deleteCachedFile(intent.getStringExtra("com.example.player.extra.FROM_URI"));
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override // android.app.Service
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Generic error: FILE is empty and no message extra is set. It is used where no specific
     * message is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.example.player.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.example.player.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.example.player.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.example.player.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.player.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * The intent carries only the name, so the map is first registered under that name, where
     * getCacheMap returns it. A null or empty name, a null map, or a name already being saved
     * starts nothing.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null && !filename.equals(pendingSaveFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename, map);
                intent.putExtra("com.example.player.extra.FILENAME", filename);
                // Set before the service starts, so a second request for the same name made before
                // the saver replies is skipped.
                pendingSaveFile = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    final void broadcastDownloaded(String sourceFile, String destinationFile) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.example.player.extra.FROM_URI", sourceFile);
        intent.putExtra("com.example.player.extra.TO_PATH", destinationFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * If no map is registered under the name, a fresh empty map becomes active and a load of that
     * file is requested. Otherwise the registered map is adopted, with this service's callbacks
     * attached. When transferEntries is true, the entries of the previously active map are merged
     * into it first. For example, switching from "a.cache" to a registered "b.cache" with
     * transferEntries merges a's map into b's and then makes b's map active.
     */
    final void setCurrentFile(String filename, boolean transferEntries) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusCallback;
            registerCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            map.deleteCallback = deleteCallback;
            map.statusListener = statusCallback;
            // Merging a map into itself is skipped, as is merging when there is no previous map.
            if (transferEntries && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFile = filename;
    }

    /**
     * Safe on a null set or a null name; false in both cases.
     */
    final boolean isPendingDownload(String filename) {
        return pendingDownloads != null && filename != null && pendingDownloads.contains(filename);
    }

    /**
     * Strict comparison: with equal timestamps nothing counts as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Adding an address that is already present leaves the set unchanged, since it is a set.
     */
    private void addPendingDownload(String sourceFile) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(sourceFile);
    }

    /**
     * A plain download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean queueDownload(String origFile) {
        return download(origFile, false, false, null);
    }

    /**
     * Returns true when the address is already downloading (nothing new starts), when it is
     * already cached with its file on disk (state READY and an ALREADY_IN_CACHE broadcast), or
     * when a download starts. Returns false with no map, an empty address, or when DownloadPolicy
     * refuses. A cached entry whose file is gone falls through and downloads again. overwrite
     * skips the cache check entirely.
     */
    public final boolean download(String origFile, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(origFile)) {
            return true;
        }
        if (cacheMap != null && origFile != null && origFile.length() > 0) {
            if (!overwrite && cacheMap.isCached(origFile)) {
                String cachedPath = cacheMap.getPath(origFile);
                if (new File(cachedPath).exists()) {
                    cacheMap.setState(origFile, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.example.player.extra.FROM_URI", origFile);
                    intent.putExtra("com.example.player.extra.TO_PATH", cachedPath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (DownloadPolicy.canDownload()) {
                // The content text is cleared because the shared builder may still hold the name
                // from an earlier progress update.
                Notification notification = getNotificationBuilder().setContentText("").build();
                activeDownloads++;
                // The notification id is the same one PROGRESS updates use, so progress replaces
                // this notification rather than adding a second one. The counter is raised only
                // for a download that goes ahead.
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setState(origFile, CacheItem.CacheState.QUEUED);
                // The cache directory is created before the destination path is built and stored.
                // The result of mkdirs is not checked.
                new File(cacheMap.getCacheDir()).mkdirs();
                String destPath = cacheMap.buildPath(origFile);
                cacheMap.setPath(origFile, destPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.example.player.extra.FROM_URI", origFile);
                downloadIntent.putExtra("com.example.player.extra.TO_PATH", cacheMap.getPath(origFile));
                downloadIntent.putExtra("com.example.player.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.example.player.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file active now. If the active file changes
                // before the download ends, the receiver hands the result to the updater for this
                // tagged file.
                downloadIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.example.player.extra.OVERWRITE", overwrite);
                // HTML responses are listed as unacceptable, so an error page served in place of
                // audio is refused.
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(downloadIntent);
                // Marked pending only after the worker is started; the DOWNLOADING broadcast adds
                // the address again, which is harmless in a set.
                addPendingDownload(origFile);
                return true;
            }
        }
        return false;
    }

    /**
     * A null or empty name, or the name already loading, starts nothing. A queued load for the
     * same name is cleared because this call satisfies it.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.player.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(queuedLoadFile)) {
                queuedLoadFile = "";
            }
        }
    }

    /**
     * Every controller method below tolerates a null map, which happens after onDestroy. Updates
     * are then dropped, and queries return an empty path, false, or CacheItem.empty().
     */
    @Override // AudioCacheController
    public final void setItemStatus(String filename, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setState(filename, status);
        }
    }

    @Override // AudioCacheController
    public final void setItemProgress(String filename, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(filename, progress);
        }
    }

    @Override // AudioCacheController
    public final String getCachedPath(String filename) {
        return cacheMap != null ? cacheMap.getPath(filename) : "";
    }

    @Override // AudioCacheController
    public final boolean isCachedFile(String filename) {
        return cacheMap != null && cacheMap.isCached(filename);
    }

    @Override // AudioCacheController
    public final void setItemKeep(String filename, boolean keep) {
        if (cacheMap != null) {
            cacheMap.setKeep(filename, keep);
        }
    }

    @Override // AudioCacheController
    public final CacheItem getCacheItem(String filename) {
        return cacheMap != null ? cacheMap.getItem(filename) : CacheItem.empty();
    }

    @Override // AudioCacheController
    public final boolean hasItem(String filename) {
        return cacheMap != null && cacheMap.hasEntry(filename);
    }

    final void broadcastDeleted(String origFile, String destFile) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.example.player.extra.FROM_URI", origFile);
        intent.putExtra("com.example.player.extra.TO_PATH", destFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Only acts when DownloadPolicy allows downloads and the address is cached; otherwise it
     * returns false. It returns true when the stored path is empty, when the file is already
     * missing (the entry is reset to READY with keep off, with no broadcast), or when an
     * asynchronous delete has started. The outcome of that delete arrives later through the
     * listener.
     */
    @Override // AudioCacheController
    public final boolean deleteCachedFile(final String origFile) {
        if (cacheMap != null) {
            if (origFile != null && origFile.length() > 0 && DownloadPolicy.canDownload() && cacheMap.isCached(origFile)) {
                final String filename = cacheMap.getPath(origFile);
                if (filename == null || filename.length() <= 0) {
                    return true;
                }
                File f = new File(filename);
                if (f.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                        @Override // FileDeleteTask.DeleteListener
                        public final void onFinished(boolean result) {
                            // After a successful delete the entry stays in the map but drops its
                            // keep flag and returns to READY, then DELETED is broadcast.
                            if (result) {
                                cacheMap.setKeep(origFile, false);
                                cacheMap.setState(origFile, CacheItem.CacheState.READY);
                                broadcastDeleted(origFile, filename);
                                return;
                            }
                            broadcastErrorMessage(origFile, getString(R.string.unable_to_delete_file, filename));
                        }
                    }).execute(new String[]{filename});
                } else {
                    cacheMap.setKeep(origFile, false);
                    cacheMap.setState(origFile, CacheItem.CacheState.READY);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast counts for the active map when it was tagged
     * with currentFile or its address already has an entry there. The five action checks are
     * separate ifs, but each intent carries one action, so only one branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            boolean forCurrentFile = false;
            String action = intent.getAction();
            String masterFilename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
            if (masterFilename != null && masterFilename.equals(currentFile)) {
                forCurrentFile = true;
            }
            if ("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String origFile = intent.getStringExtra("com.example.player.extra.FROM_URI");
                // Marks the entry DOWNLOADING, records it as pending and rebroadcasts the event
                // under the AudioCache action.
                if (origFile != null && origFile.length() > 0 && (forCurrentFile || cacheMap.hasEntry(origFile))) {
                    String destFile = intent.getStringExtra("com.example.player.extra.TO_PATH");
                    cacheMap.setState(origFile, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(origFile);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.example.player.extra.FROM_URI", origFile);
                    downloadingIntent.putExtra("com.example.player.extra.TO_PATH", destFile);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String origFile = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (origFile != null && origFile.length() > 0) {
                    if (forCurrentFile || cacheMap.hasEntry(origFile)) {
                        String destFile = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        // A finished download is flagged to keep and marked DOWNLOADED. If
                        // autoplay was requested, the PendingIntent is sent, and a cancelled
                        // PendingIntent is ignored.
                        cacheMap.setKeep(origFile, true);
                        cacheMap.setState(origFile, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Whether this download counts against activeDownloads is decided before
                        // pendingDownloads is trimmed below, because removing origFile first
                        // would make isPendingDownload return false and the count would never
                        // drop.
                        boolean markAsFinished = forCurrentFile;
                        if (!markAsFinished) {
                            markAsFinished = isPendingDownload(origFile);
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(origFile);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(origFile, destFile);
                        if (markAsFinished) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result tagged with another cache file is passed to the updater so it is
                    // recorded in that file's map. All of the original extras are copied, then the
                    // file name, key and path are set explicitly. This can run in addition to the
                    // block above when the address also has an entry in the active map.
                    if (!forCurrentFile) {
                        String destFile = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        // Let the updater record the download in the cache file it belongs to
                        if (masterFilename != null && !masterFilename.isEmpty() && origFile != null && !origFile.isEmpty() && destFile != null && !destFile.isEmpty()) {
                            // The updater starts only when the cache file name, the address and
                            // the destination are all non-empty.
                            Intent serviceIntent = new Intent("com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", masterFilename);
                            serviceIntent.putExtra("com.example.player.extra.KEY", origFile);
                            serviceIntent.putExtra("com.example.player.extra.PATH", destFile);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            if ("com.example.player.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String origFile = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (origFile != null && origFile.length() > 0 && (forCurrentFile || cacheMap.hasEntry(origFile))) {
                    // Byte counts default to 0 and are narrowed to int for the progress bar.
                    long currentBytes = intent.getLongExtra("com.example.player.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.player.extra.TOTAL_BYTES", 0);
                    String destFile = intent.getStringExtra("com.example.player.extra.TO_PATH");
                    String filename = "";
                    if (destFile != null) {
                        // A backslash is tried after '/', and with neither separator the whole
                        // path is shown. For example "/cache/a/song.mp3" gives "song.mp3".
                        int ix = destFile.lastIndexOf('/');
                        if (ix < 0) {
                            ix = destFile.lastIndexOf('\\');
                        }
                        filename = ix >= 0 ? destFile.substring(ix + 1) : destFile;
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) currentBytes, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.example.player.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String origFile = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (origFile != null && origFile.length() > 0 && (forCurrentFile || cacheMap.hasEntry(origFile))) {
                    // Only a download tagged with the current file or still pending lowers the
                    // counter. Other results were never counted, and lowering the counter for them
                    // would end the foreground state early.
                    cacheMap.setState(origFile, CacheItem.CacheState.CANCELLED);
                    if (forCurrentFile || isPendingDownload(origFile)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(origFile);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        // Floored at 0 so stray results cannot drive the counter negative. At 0,
                        // unsaved changes are saved before leaving the foreground.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.example.player.FileDownloader.broadcast.ERROR".equals(action)) {
                String origFile = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (origFile != null && origFile.length() > 0 && (forCurrentFile || cacheMap.hasEntry(origFile))) {
                    cacheMap.setState(origFile, CacheItem.CacheState.ERROR);
                    String error = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
                    // Without a message, the generic error goes out with an empty FILE. Otherwise
                    // the message and the address are broadcast. In both cases the entry is set to
                    // ERROR first.
                    if (error == null || error.length() <= 0) {
                        broadcastError();
                    } else {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.player.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.example.player.extra.ERROR_MESSAGE", error);
                        errorIntent.putExtra("com.example.player.extra.FILE", origFile);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    if (forCurrentFile || isPendingDownload(origFile)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(origFile);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater that records a download in a cache file other than the
     * active one. SAVED completes such a download the same way DOWNLOADED does for the active map.
     * CANCELLED and ERROR only release the slot, and only for an address that is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String origFile = intent.getStringExtra("com.example.player.extra.KEY");
                if (origFile != null && origFile.length() > 0) {
                    String destFile = intent.getStringExtra("com.example.player.extra.PATH");
                    if (intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Read before the address is removed from the set; afterwards
                    // isPendingDownload would return false and the counter would never drop.
                    boolean markAsFinished = isPendingDownload(origFile);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(origFile);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(origFile, destFile);
                    if (markAsFinished) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String origFile = intent.getStringExtra("com.example.player.extra.KEY");
                // The pending check comes first, so a repeated or unrelated result cannot lower
                // the counter twice.
                if (origFile != null && origFile.length() > 0 && isPendingDownload(origFile)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(origFile);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String origFile = intent.getStringExtra("com.example.player.extra.KEY");
                if (origFile != null && origFile.length() > 0 && isPendingDownload(origFile)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(origFile);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles saver results. Only broadcasts for pendingSaveFile are handled. Every outcome clears
     * the guard and then starts the load that was waiting for the save to end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.player.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    // Stamping the save time makes hasUnsavedChanges false until the next status
                    // change or load.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.player.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.example.player.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    pendingSaveFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadCache(queuedLoadFile);
                        // Cleared here as well, because loadCache skips and keeps the name when
                        // that file is already loading.
                        queuedLoadFile = "";
                    }
                }
            } else if ("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastCancelled(filename);
                    pendingSaveFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadCache(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            } else if ("com.example.player.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastError();
                    pendingSaveFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadCache(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. With MERGE_AND_DELETE, a map loaded for another file absorbs the
     * active map, replaces it under currentFile, and that other file is then deleted and
     * forgotten. Without the flag, only a load of the current file is applied.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.player.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeIfNotFound = intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);
                    boolean mergedAndDeleted = false;
                    if (mergeIfNotFound) {
                        // A merge needs a name other than the current file and a map already
                        // registered under that name; otherwise nothing happens and LOADED is not
                        // broadcast.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap earlierMap = getCacheMap(filename);
                            if (earlierMap != null) {
                                if (earlierMap != null) {
                                    earlierMap.deleteCallback = deleteCallback;
                                    earlierMap.statusListener = statusCallback;
                                    // The active map's entries are merged in unless the two maps
                                    // are the same or there is no active map. The result is then
                                    // registered under the current file's name.
                                    if (!(earlierMap == cacheMap || cacheMap == null)) {
                                        earlierMap.mergeFrom(cacheMap);
                                    }
                                    cacheMap = earlierMap;
                                    registerCacheMap(currentFile, cacheMap);
                                }
                                // Delete the merged cache file
                                File cacheFile = getFileStreamPath(filename);
                                final String deletePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                        @Override
                                        public final void onFinished(boolean result) {
                                        }
                                    }).execute(new String[]{deletePath});
                                }
                                // Mark this file as not found in shared preferences
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                // Removing the merged name leaves the new registration under
                                // currentFile in place, since the two names differ here.
                                if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                                mergedAndDeleted = true;
                            }
                        }
                        if (mergedAndDeleted) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // setCurrentFile adopts the map registered under this name and merges in
                        // the entries of the previous map. loadingFile is cleared only afterwards,
                        // so if no map is registered, the loadCache call inside setCurrentFile is
                        // blocked by its own guard instead of starting another load.
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedLoadFile)) {
                            queuedLoadFile = "";
                        }
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                // Only a cancel for the file being loaded is reported; others are ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                // For a merge load, a missing file is only remembered in preferences; loadingFile
                // is left as it is. Otherwise a missing file for the current load is reported as a
                // generic error.
                if (intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.example.player.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                // Errors from merge loads are ignored; only an error for the file being loaded is
                // reported.
                if (!intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    // Static functions for accessing cache maps
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        // An empty or null name does nothing. A null map removes the registration, because
        // ConcurrentHashMap rejects null values.
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheRegistry != null) {
                if (map != null) {
                    cacheRegistry.put(filename, map);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for a null or empty name, or before any map has been registered.
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(filename);
        }
        return null;
    }

    /**
     * The key is the name with a prefix, so "a.cache" becomes
     * "notfound_a.cache". apply writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // Uses the same preferences file and key prefix that wasNotFound reads, so a name
            // marked here reads as true there.
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * The name must not be null, because its length is read directly. The result is false for an
     * empty name or a name that was never marked.
     */
    static boolean wasNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                result = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

}
