/*
 * Checks the track menu's download actions on the screen against the cache service: download and
 * play, queue and delete, cancelling mid-transfer, and the play controls offered in the same menu.
 * Before launch, beforeLaunch writes an old per-screen cache file holding one kept track,
 * tape2.mp3. Every test therefore starts with that track downloaded, and one test checks that the
 * file is merged into the shared cache and then deleted.
 */
package com.syvivel.djdemikoe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DownloadCacheTest extends ScreenTestBase
{
	private static final String OLD_CACHE = "Audio539895_cache.dat";
	private static final String KEPT = HOST + "tape2.mp3";

	/**
	 * An old per-screen cache file, from before the screens shared one, keeps a downloaded track
	 */
	@Override
	void beforeLaunch() throws Exception
	{
		// The file holds one byte; the tests check only that it exists and that the map entry
		// points to it, not its content.
		File kept = new File(app.getFilesDir(), "tape2.mp3");
		Files.write(kept.toPath(), new byte[] {1});
		AudioCacheMap old = new AudioCacheMap(null);
		old.setPath(KEPT, kept.getPath());
		// The entry is given both a path and the keep flag.
		old.setKeep(KEPT, true);
		old.save(app, OLD_CACHE);
	}

	private AudioCacheService cache()
	{
		return ServiceHost.get(AudioCacheService.class);
	}

	@Test
	public void downloadAndPlayDownloadsThenPlaysTheTrack() throws Exception
	{
		chooseFromTrackMenu(1, "Download and play");
		String path = cache().getCachedPath(HOST + "song.mp3");
		// The downloaded file must match the stub byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/media/song.mp3").toPath()), Files.readAllBytes(new File(path).toPath()));
		assertTrue(player.isPlaying());
		assertEquals("Song", player.getCurrentItem().title);
		// From the downloaded file, not the host
		assertEquals(DataSource.toDataSource(path), playedSource());
		assertFalse(player.isStreaming());
		// Once the track is downloaded, its row menu offers Delete download.
		assertTrue(trackMenuHas(1, "Delete download"));
	}

	@Test
	public void queueDownloadsWithoutPlayingAndDeleteRemovesTheFile() throws Exception
	{
		// Queue download fetches the file without starting playback.
		chooseFromTrackMenu(3, "Queue download");
		File file = new File(cache().getCachedPath(HOST + "tape1.mp3"));
		assertTrue(file.exists());
		assertFalse(player.isPlaying());

		chooseFromTrackMenu(3, "Delete download");
		// The file is deleted asynchronously, so the test waits for it to disappear before
		// checking the menu.
		await(() -> !file.exists());
		assertFalse(file.exists());
		assertTrue(trackMenuHas(3, "Download and play"));
	}

	@Test
	public void cancelStopsADownloadUnderWay() throws Exception
	{
		// The file comes slowly: its first part, then the rest when the test says
		CountDownLatch started = new CountDownLatch(1);
		CountDownLatch rest = new CountDownLatch(1);
		server.stop();
		// Listens on the same port as the stopped server. It announces 20000 bytes of audio/mpeg,
		// sends the first 10000, signals the test, then holds before sending the rest.
		HttpServer slow = HttpServer.create(new InetSocketAddress(8765), 0);
		slow.createContext("/", exchange ->
		{
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 20000);

			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(new byte[10000]);
				out.flush();
				started.countDown();
				// The hold is capped at 10 seconds, so the handler ends even if the test never
				// counts down.
				rest.await(10, TimeUnit.SECONDS);
				out.write(new byte[10000]);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		});
		slow.start();

		// The finally block stops the slow server without delay, so the port is freed even when an
		// assertion fails.
		try
		{
			String song = HOST + "song.mp3";
			pickFromTrackMenu(1, "Queue download");
			// The downloader works on its own thread while the user goes on
			ServiceHost.get(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
			assertTrue(started.await(10, TimeUnit.SECONDS));
			// Waits for DOWNLOADING, so the cancel reaches a transfer that is already half sent.
			await(() -> cache().getCacheItem(song).state == CacheItem.CacheState.DOWNLOADING);

			pickFromTrackMenu(1, "Cancel download");
			Intent cancel = shadowOf(app).getNextStartedService();
			assertEquals("com.example.player.FileDownloader.action.CANCEL", cancel.getAction());
			// The cancel reaches the downloader before the rest of the body is released, so the
			// transfer is still blocked when it is cancelled.
			ServiceHost.get(FileDownloader.class).onStartCommand(cancel, 0, 2);
			rest.countDown();
			await(() -> cache().getCacheItem(song).state == CacheItem.CacheState.CANCELLED);

			// A cancelled download leaves no file, and the row menu offers Download and play
			// again.
			assertEquals(CacheItem.CacheState.CANCELLED, cache().getCacheItem(song).state);
			assertFalse(new File(cache().getCachedPath(song)).exists());
			assertTrue(trackMenuHas(1, "Download and play"));
		}
		finally
		{
			slow.stop(0);
		}
	}

	@Test
	public void theOldCacheFileIsMergedDeletedAndNotTriedAgain() throws Exception
	{
		File oldFile = app.getFileStreamPath(OLD_CACHE);
		// The test waits until the old cache file is gone before checking where its entry went.
		await(() -> !oldFile.exists());
		assertFalse(oldFile.exists());
		assertTrue(cache().isCachedFile(KEPT));
		// The shared cache is the map registered under audio_cache.dat, and it now holds the kept
		// track from the old file.
		assertEquals(cache().cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));
		assertTrue(trackMenuHas(4, "Delete download"));

		// Tears the screen down and launches a new one. No service started for it may ask to merge
		// and delete, since the old file no longer exists.
		controller.pause().stop().destroy();
		shadowOf(app).clearStartedServices();
		Robolectric.buildActivity(Audio539895.class).setup();

		for (Intent started : shadowOf(app).getAllStartedServices())
			assertFalse(started.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false));
	}

	@Test
	public void pauseStopAndRestartReachThePlayerForTheTrack()
	{
		tapTrack(1);
		// Moves to one minute first, so that Restart's return to the start can be measured.
		player.seekTo(60000);
		chooseFromTrackMenu(1, "Restart");
		// Back at the start, give or take the moments the menu took
		assertTrue(player.getPosition() < 1000);

		chooseFromTrackMenu(1, "Pause");
		assertTrue(player.isPaused());
		chooseFromTrackMenu(1, "Play");
		assertTrue(player.isPlaying());
		chooseFromTrackMenu(1, "Stop");
		assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
	}
}
