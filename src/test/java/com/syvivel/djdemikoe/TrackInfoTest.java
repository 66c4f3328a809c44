/*
 * Tests the track info dialog opened from a track's context menu, for a live stream, a failing
 * stream and a file. The info arrives from other threads, so shownInfo polls until an AppCompat
 * alert dialog is showing. field returns a text view's text, or null when the view is not visible.
 * failingServer takes over port 8765 with a server that counts requests and answers 500 once its
 * latch opens.
 */
package com.syvivel.djdemikoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TrackInfoTest extends ScreenTestBase
{
	/**
	 * This is the live stream's row in the list.
	 */
	private static final int LIVE = 2;

	private Dialog shownInfo() throws InterruptedException
	{
		// The type check skips the ProgressDialog shown while the info is fetched.
		await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private static String field(Dialog dialog, int id)
	{
		TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/**
	 * Starts a server in place of the stand-in that answers every request with that status
	 */
	private HttpServer failingServer(AtomicInteger requests, CountDownLatch answer) throws Exception
	{
		// The media server is stopped first to free port 8765 for the failing one.
		server.stop();
		HttpServer failing = HttpServer.create(new InetSocketAddress(8765), 0);
		failing.createContext("/", exchange ->
		{
			requests.incrementAndGet();

			try
			{
				answer.await(10, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}

			// A length of -1 sends the 500 status with no body.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		failing.start();
		return failing;
	}

	@Test
	public void aLiveStreamShowsItsServersCounts() throws Exception
	{
		try (InputStream listener = new URL(HOST + "live").openStream())
		{
			// Reading from /live registers one listener, so the statistics show 1.
			listener.read();
			chooseFromTrackMenu(LIVE, "Track info");
			Dialog info = shownInfo();
			assertEquals("Live\n\nsong", field(info, R.id.title_text));
			assertEquals("The stream is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\nBitrate: 32 kbps", field(info, R.id.shoutcast_text));
			assertEquals("The live stream", field(info, R.id.description_text));
			assertEquals(null, field(info, R.id.artist_text));
		}
	}

	@Test
	public void aFailingStreamShowsTheItemsOwnInfoAndIsNotAskedAgain() throws Exception
	{
		AtomicInteger requests = new AtomicInteger();
		// A zero count lets every response go at once.
		CountDownLatch answer = new CountDownLatch(0);
		HttpServer failing = failingServer(requests, answer);

		try
		{
			chooseFromTrackMenu(LIVE, "Track info");
			Dialog info = shownInfo();
			assertEquals("Live", field(info, R.id.title_text));
			assertEquals(null, field(info, R.id.shoutcast_text));
			assertEquals("The live stream", field(info, R.id.description_text));
			info.dismiss();

			chooseFromTrackMenu(LIVE, "Track info");
			assertTrue(shownInfo().isShowing());
			// The second opening shows info without a new request, so the failed result was kept.
			assertEquals(1, requests.get());
		}
		finally
		{
			failing.stop(0);
		}
	}

	@Test
	public void aFileShowsItsMetadataAndComesBackWithTheScreen() throws Exception
	{
		DataSource source = DataSource.toDataSource(HOST + "tape1.mp3");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Session One");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "DJ Demikoe");
		// 125000 ms is 125 s, which is 2 min 5 s and shows as 02:05.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");
		chooseFromTrackMenu(3, "Track info");
		Dialog info = shownInfo();
		assertEquals("Session 1", field(info, R.id.title_text));
		assertEquals("Session One\nDJ Demikoe\n\n\n02:05", field(info, R.id.description_text));

		// The dialog is expected back with the same text after the activity is recreated.
		controller.recreate();
		settle();
		info = shownInfo();
		assertEquals("Session 1", field(info, R.id.title_text));
		assertEquals("Session One\nDJ Demikoe\n\n\n02:05", field(info, R.id.description_text));
	}

	@Test
	public void cancellingTheWaitCancelsTheTask() throws Exception
	{
		AtomicInteger requests = new AtomicInteger();
		CountDownLatch answer = new CountDownLatch(1);
		HttpServer failing = failingServer(requests, answer);

		try
		{
			chooseFromTrackMenu(LIVE, "Track info");
			// Waiting for the held request ensures the task is still running when the wait dialog
			// is cancelled.
			await(() -> requests.get() == 1);
			Dialog wait = ShadowDialog.getLatestDialog();
			assertTrue(wait instanceof ProgressDialog);
			wait.cancel();
			answer.countDown();
			settle();
			// The sleep gives the background thread time to finish after the answer is released,
			// and the second settle runs what it posted.
			Thread.sleep(200);
			settle();
			assertFalse(wait.isShowing());
			// The cancelled wait is still the latest dialog, so no info dialog followed the
			// cancel.
			assertTrue(ShadowDialog.getLatestDialog() == wait);
		}
		finally
		{
			failing.stop(0);
		}
	}
}
