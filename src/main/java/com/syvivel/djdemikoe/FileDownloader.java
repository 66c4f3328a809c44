/*
 * Runs download jobs one at a time on the IntentService worker, streaming FROM_URI into TO_PATH
 * and reporting each step as a local broadcast. Cancelling works through cancelTimes:
 * onStartCommand fills it on the main thread as intents arrive, and download checks it before
 * connecting and after each read. Any outcome other than DOWNLOADED deletes the target file.
 */
package com.syvivel.djdemikoe;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one job at a time on a worker thread. CANCEL acts in
 * onStartCommand so it reaches the running job: it stops every job for that URI started no later
 * than its TIMESTAMP.
 */
public class FileDownloader extends IntentService {

    /**
     * Source URI to the TIMESTAMP of its latest CANCEL. Written on the main thread, read by the
     * worker.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * IntentService uses this name for its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, ahead of the queued jobs, which
        // is how a CANCEL reaches a download already running. A CANCEL without TIMESTAMP takes the
        // current time, so it stops every earlier job for that URI.
        if ("com.example.player.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra("com.example.player.extra.FROM_URI"),
                    intent.getLongExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        // A CANCEL is still queued, so the service stops only after it; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Example: a job stamped 1000 and a cancel stamped 1500 give 1000 <= 1500, so it is cancelled,
     * while a later job stamped 2000 for the same URI still runs. A job without TIMESTAMP reads 0,
     * so any cancel for its URI stops it.
     */
    private boolean isCancelled(Intent job) {
        Long cancelTime = cancelTimes.get(job.getStringExtra("com.example.player.extra.FROM_URI"));
        return cancelTime != null && job.getLongExtra("com.example.player.extra.TIMESTAMP", 0) <= cancelTime;
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent job) {
        // CANCEL intents reach this queue too; their work was already done in onStartCommand.
        if ("com.example.player.FileDownloader.action.CANCEL".equals(job.getAction())) {
            return;
        }
        File file = new File(job.getStringExtra("com.example.player.extra.TO_PATH"));
        Intent result;
        try {
            result = download(job, file);
        } catch (IOException e) {
            result = broadcast(job, "com.example.player.FileDownloader.broadcast.ERROR");
            result.putExtra("com.example.player.extra.ERROR_MESSAGE", e.getMessage());
        }
        // ERROR and CANCELLED both delete whatever is at TO_PATH, so no partial download is left
        // behind.
        if (!result.getAction().equals("com.example.player.FileDownloader.broadcast.DOWNLOADED")) {
            file.delete();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Returns the DOWNLOADED or CANCELLED broadcast to send. DOWNLOADING and PROGRESS are sent on
     * the way, PROGRESS at most twice a second.
     */
    private Intent download(Intent job, File file) throws IOException {
        // A job cancelled while still queued opens no connection.
        if (isCancelled(job)) {
            return broadcast(job, "com.example.player.FileDownloader.broadcast.CANCELLED");
        }
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        HttpURLConnection connection = (HttpURLConnection) new URL(job.getStringExtra("com.example.player.extra.FROM_URI")).openConnection();
        try {
            // This has to come before getContentType, which opens the connection and sends the
            // request.
            connection.setRequestProperty("Accept", job.getStringExtra("com.example.player.extra.ACCEPT_HEADER"));
            String type = connection.getContentType();
            ArrayList<String> unacceptableTypes = job.getStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, so "audio/mpeg; charset=x" is
            // matched as "audio/mpeg". The IOException becomes an ERROR broadcast.
            if (type != null && unacceptableTypes.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }
            InputStream in = connection.getInputStream();
            // getContentLength gives -1 when the length is unknown, which is reported as 0 total
            // bytes.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            broadcastManager.sendBroadcast(broadcast(job, "com.example.player.FileDownloader.broadcast.DOWNLOADING"));
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                // Starting at 0 makes the first read send PROGRESS at once; after that, one is
                // sent only once 500 ms have passed since the last.
                long progressTime = 0;
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                    // Returning here still runs both finally blocks, which close the file and
                    // disconnect.
                    if (isCancelled(job)) {
                        return broadcast(job, "com.example.player.FileDownloader.broadcast.CANCELLED");
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if (System.currentTimeMillis() - progressTime >= 500) {
                        progressTime = System.currentTimeMillis();
                        Intent progress = broadcast(job, "com.example.player.FileDownloader.broadcast.PROGRESS");
                        progress.putExtra("com.example.player.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("com.example.player.extra.TOTAL_BYTES", totalBytes);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
            }
        } finally {
            connection.disconnect();
        }
        Intent downloaded = broadcast(job, "com.example.player.FileDownloader.broadcast.DOWNLOADED");
        downloaded.putExtra("com.example.player.extra.AUTOPLAY", job.getBooleanExtra("com.example.player.extra.AUTOPLAY", false));
        // The cast selects putExtra's Parcelable overload for the generic result of
        // getParcelableExtra.
        downloaded.putExtra("com.example.player.extra.AUTOPLAY_INTENT", (Parcelable) job.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT"));
        return downloaded;
    }

    /**
     * Each broadcast carries the job's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME, so receivers
     * can tell which job it reports on.
     */
    private Intent broadcast(Intent job, String action) {
        Intent intent = new Intent(action);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.example.player.extra.FROM_URI", job.getStringExtra("com.example.player.extra.FROM_URI"));
        intent.putExtra("com.example.player.extra.TO_PATH", job.getStringExtra("com.example.player.extra.TO_PATH"));
        intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", job.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }
}
