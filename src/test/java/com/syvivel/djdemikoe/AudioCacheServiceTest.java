/*
 * Exercises AudioCacheService through its intents against a MediaHostServer on port 8765 that
 * serves stubs/media. A receiver records the latest intent of each of the service's DOWNLOADED,
 * ERROR and DELETED broadcasts, keyed by action. Service instances, the broadcast manager and the
 * running of started intents all go through ServiceHost. The tests cover a download with its
 * progress notification and repeated requests, refusing an HTML reply, cancelling an endless
 * download, deleting a downloaded file and loading saved entries into a fresh service.
 */
package com.syvivel.djdemikoe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import mediahost.MediaHostServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String HOST = "http://media.djdemikoe.example:8765/";
    private static final String SONG = HOST + "song.mp3";

    private final MediaHostServer server = new MediaHostServer(8765, new File("stubs/media"));
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keeps only the latest intent for each action; a second broadcast of the same action replaces
     * the first.
     */
    private final Map<String, Intent> broadcasts = new HashMap<>();
    private AudioCacheService service;

    @Before
    public void setUp() {
        server.start();
        service = ServiceHost.get(AudioCacheService.class);
        IntentFilter filter = new IntentFilter("com.example.player.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.example.player.AudioCache.broadcast.ERROR");
        filter.addAction("com.example.player.AudioCache.broadcast.DELETED");
        // An intent matches a filter only if every one of its categories is in the filter, so
        // DEFAULT is added for broadcasts that carry it.
        filter.addCategory("android.intent.category.DEFAULT");
        ServiceHost.broadcasts().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.put(intent.getAction(), intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Stopping the server frees port 8765 for the next test's server.
        server.stop();
    }

    /**
     * Builds an explicit intent whose action is the service's action prefix plus the given suffix,
     * with one string extra. Robolectric only records the start, and nothing runs until the test
     * delivers or runs it.
     */
    private void start(String action, String extra, String value) {
        app.startService(new Intent("com.example.player.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(extra, value));
    }

    /**
     * Records the download and then runs the started services, so the fetch has happened by the
     * time this returns.
     */
    private void download(String url) {
        start("DOWNLOAD", "com.example.player.extra.FROM_URI", url);
        ServiceHost.runStartedServices();
    }

    @Test
    public void downloadsTheFileWithAProgressNotification() throws Exception {
        start("DOWNLOAD", "com.example.player.extra.FROM_URI", SONG);
        // Delivers only this intent, so the notification can be checked before the file is
        // fetched.
        ServiceHost.deliver(shadowOf(app).getNextStartedService());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        ServiceHost.runStartedServices();

        String path = broadcasts.get("com.example.player.AudioCache.broadcast.DOWNLOADED").getStringExtra("com.example.player.extra.TO_PATH");
        assertArrayEquals(Files.readAllBytes(new File("stubs/media/song.mp3").toPath()), Files.readAllBytes(new File(path).toPath()));
        // Once the download finishes, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asked again for the file it holds, it keeps no notification; asked to overwrite, it tells the downloader
        download(SONG);
        assertTrue(shadowOf(service).isForegroundStopped());
        // With OVERWRITE set, the service passes the flag on in the next intent it starts instead
        // of answering from the file it already holds.
        app.startService(new Intent("com.example.player.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra("com.example.player.extra.FROM_URI", SONG).putExtra("com.example.player.extra.OVERWRITE", true));
        ServiceHost.deliver(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("com.example.player.extra.OVERWRITE", false));
    }

    @Test
    public void refusesAnHtmlAnswer() {
        // The 7.html page comes back as text/html. The service must refuse it with an ERROR
        // broadcast naming the URL and mark that URL as ERROR in its cache map.
        download(HOST + "7.html");

        Intent error = broadcasts.get("com.example.player.AudioCache.broadcast.ERROR");
        assertTrue(error.getStringExtra("com.example.player.extra.ERROR_MESSAGE").startsWith("Unacceptable content type text/html"));
        assertEquals(HOST + "7.html", error.getStringExtra("com.example.player.extra.FILE"));
        assertEquals(CacheItem.CacheState.ERROR, service.cacheMap.getState(HOST + "7.html"));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String live = HOST + "live";
        start("DOWNLOAD", "com.example.player.extra.FROM_URI", live);
        ServiceHost.deliver(shadowOf(app).getNextStartedService());
        // The IntentService's worker runs the endless download on its own thread
        ServiceHost.get(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 100);
        // Waits for DOWNLOADING, so the cancel reaches a transfer already running rather than one
        // not yet started.
        ScreenTestBase.await(() -> service.cacheMap.getState(live) == CacheItem.CacheState.DOWNLOADING);

        // The cancel names the URL, the service's current cache file and a timestamp taken now.
        ServiceHost.deliver(new Intent("com.example.player.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra("com.example.player.extra.FROM_URI", live)
                .putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", service.currentFile)
                .putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis()));

        assertEquals(CacheItem.CacheState.CANCELLED, service.cacheMap.getState(live));
        // Cancelling also removes whatever was written at the cached path.
        assertFalse(new File(service.getCachedPath(live)).exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        download(SONG);
        File file = new File(service.getCachedPath(SONG));
        assertTrue(file.exists());

        start("DELETE", "com.example.player.extra.FROM_URI", SONG);
        ServiceHost.runStartedServices();
        // The test waits for the DELETED broadcast before it checks the file and the cache entry.
        ScreenTestBase.await(() -> broadcasts.containsKey("com.example.player.AudioCache.broadcast.DELETED"));

        assertFalse(file.exists());
        assertFalse(service.isCachedFile(SONG));
    }

    @Test
    public void aNewServiceLoadsTheSavedEntries() {
        // Puts SONG in the QUEUED state in memory; SAVE_CACHE then writes the map to saved.cache.
        service.setItemStatus(SONG, CacheItem.CacheState.QUEUED);
        start("SAVE_CACHE", "com.example.player.extra.FILENAME", "saved.cache");
        ServiceHost.runStartedServices();
        // As in a new process, where no map is registered yet
        AudioCacheService.registerCacheMap("saved.cache", null);

        // A newly built service, not the one from ServiceHost, so the QUEUED state can only come
        // from the file.
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        // What the screen calls on connecting; it starts the same load as LOAD_CACHE
        next.setCurrentFile("saved.cache", false);
        ServiceHost.runStartedServices();

        // The QUEUED state survives the save and the reload.
        assertEquals(CacheItem.CacheState.QUEUED, next.getCacheItem(SONG).state);
    }
}
