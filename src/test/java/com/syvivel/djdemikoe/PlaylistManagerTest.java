/*
 * Tests the playlist manager service through the intents it receives and the local broadcasts it
 * sends back. A receiver registered before each test collects every broadcast in arrival order.
 * last() runs the main looper first, then returns the newest action's name. The tests cover three
 * cases: saving and then reloading under fresh and stale age limits, letting the audio service
 * trigger an expansion through a pending intent, and cancelling an expansion while the feed
 * request is held open.
 */
package com.syvivel.djdemikoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import mediahost.MediaHostServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Actions are built as PREFIX plus "action." or "broadcast." and a name. last() strips PREFIX
	 * and "broadcast." to leave only the name, such as "PLAYLIST_SAVED".
	 */
	private static final String PREFIX = "com.syvivel.djdemikoe.Audio539895.PlaylistManager.";
	/**
	 * Extras carry their own prefix, which differs from the action prefix.
	 */
	private static final String EXTRA = "com.syvivel.djdemikoe.PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void listen()
	{
		IntentFilter filter = new IntentFilter();

		// Only these five broadcasts are collected. Any other action the manager sends never
		// reaches the list, so last() would report an earlier one.
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
			filter.addAction(PREFIX + "broadcast." + name);

		filter.addCategory(Intent.CATEGORY_DEFAULT);

		// Registering through ServiceHost ties the receiver to this test's LocalBroadcastManager,
		// which is reset whenever the application changes between tests.
		ServiceHost.broadcasts().registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
	}

	private String last()
	{
		// Local broadcasts are delivered through the main looper, so idling it lets pending ones
		// land in the list before reading. If none has arrived, get throws.
		shadowOf(Looper.getMainLooper()).idle();
		return broadcasts.get(broadcasts.size() - 1).getAction().substring(PREFIX.length() + "broadcast.".length());
	}

	private Intent load(String filename, long maxAge)
	{
		Intent intent = new Intent(PREFIX + "action.LOAD", null, app, Audio539895_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", filename);
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return intent;
	}

	private Intent expand()
	{
		// The expansion starts from a current playlist that has only a key. The intent names the
		// resource arrays to expand from, and asks for a save to playlist.json afterwards.
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.key = "Audio539895/playlist";
		Audio539895_PlaylistManager.setCurrentPlaylist(builder.build());
		Intent intent = new Intent(PREFIX + "action.EXPAND", null, app, Audio539895_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio539895_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio539895_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio539895_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio539895_track_types);
		intent.putExtra(EXTRA + "FILENAME", "playlist.json");
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	@Test
	public void loadsAFreshFileAndRefusesStaleOrMissingOnes() throws Exception
	{
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.key = "saved";
		// There are two tracks, an asset and a remote file, so the reload can be checked on the
		// second track's URL.
		builder.setSources(new String[] {"a.mp3", "http://host.example/b.mp3"}, new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"asset", "file"});
		Audio539895_PlaylistManager.setCurrentPlaylist(builder.build());
		Intent save = new Intent(PREFIX + "action.SAVE", null, app, Audio539895_PlaylistManager.class);
		ServiceHost.deliver(save.putExtra(EXTRA + "FILENAME", "saved.json"));
		assertEquals("PLAYLIST_SAVED", last());
		// Clearing the current playlist makes the following assertions see what LOAD read back,
		// not the object that was saved.
		Audio539895_PlaylistManager.setCurrentPlaylist(null);

		ServiceHost.deliver(load("saved.json", 60000));
		assertEquals("PLAYLIST_LOADED", last());
		Playlist loaded = Audio539895_PlaylistManager.getCurrentPlaylist();
		assertEquals("saved", loaded.key);
		assertEquals("http://host.example/b.mp3", loaded.getTrack(1).url);

		// Sleeping 20 ms makes the file older than the 10 ms limit given next, so it is refused as
		// STALE.
		Thread.sleep(20);
		ServiceHost.deliver(load("saved.json", 10));
		assertEquals("PLAYLIST_NOT_LOADED", last());
		assertEquals("STALE", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));

		// A file that was never written reports NOT_FOUND rather than STALE.
		ServiceHost.deliver(load("missing.json", 0));
		assertEquals("PLAYLIST_NOT_LOADED", last());
		assertEquals("NOT_FOUND", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandsTheFeedThenSaves()
	{
		// The server listens on 8765, the port in the URL registered with the media player shadow
		// below, and serves stubs/media.
		MediaHostServer server = new MediaHostServer(8765, new File("stubs/media"));
		server.start();
		// The player waits for the expanded playlist to play its fifth track
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://media.djdemikoe.example:8765/tape2.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		Intent play = new Intent("com.syvivel.djdemikoe.audio.action.PLAY", null, app, AudioService.class);
		play.putExtra("com.syvivel.djdemikoe.extra.TRACK_INDEX", 4);
		play.putExtra("com.syvivel.djdemikoe.extra.PLAYLIST_ID", "Audio539895/playlist");
		play.putExtra("com.syvivel.djdemikoe.extra.PLAYLIST_MANAGER_PREFIX", PREFIX);
		// The expand intent is handed over as a pending intent. runStartedServices delivers the
		// play intent and whatever it starts in turn, so the expansion runs inside the try, before
		// the server stops.
		play.putExtra("com.syvivel.djdemikoe.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, expand(), 0));

		try
		{
			app.startService(play);
			ServiceHost.runStartedServices();
		}
		finally
		{
			server.stop();
		}

		shadowOf(Looper.getMainLooper()).idle();
		// The expanded broadcast arrives first, and the saved one comes last because
		// SAVE_AFTER_EXPANDING is set.
		assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		assertEquals("PLAYLIST_SAVED", last());
		Playlist expanded = Audio539895_PlaylistManager.getCurrentPlaylist();
		assertEquals("Demikoe Sessions", expanded.name);
		assertEquals("DJ Demikoe", expanded.author);
		// Five tracks means index 4, the one the play intent asked for, exists.
		assertEquals(5, expanded.size());
		assertEquals("Session 2", expanded.getTrack(4).title);
		assertEquals("http://media.djdemikoe.example:8765/tape2.mp3", expanded.getTrack(4).url);
		assertTrue(new File(app.getFilesDir(), "playlist.json").exists());
		assertEquals("Session 2", ServiceHost.get(AudioService.class).getTrackTitle());
	}

	@Test
	public void cancelStopsARunningExpand() throws Exception
	{
		// asked opens once the feed request reaches the server. answer holds the response back
		// until CANCEL has been sent, so the cancel arrives while the expansion is blocked on the
		// network.
		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch answer = new CountDownLatch(1);
		byte[] feed = Files.readAllBytes(new File("stubs/media/podcast.xml").toPath());
		HttpServer server = HttpServer.create(new InetSocketAddress(8765), 0);
		server.createContext("/", exchange ->
		{
			asked.countDown();

			try
			{
				answer.await(10, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}

			exchange.sendResponseHeaders(200, feed.length);
			exchange.getResponseBody().write(feed);
			exchange.close();
		});
		server.start();
		Audio539895_PlaylistManager manager = ServiceHost.get(Audio539895_PlaylistManager.class);

		try
		{
			// onStartCommand is called directly, not through ServiceHost.deliver. deliver idles
			// the service looper, which would wait on the held response.
			manager.onStartCommand(expand(), 0, 1);
			assertTrue(asked.await(10, TimeUnit.SECONDS));
			manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, app, Audio539895_PlaylistManager.class), 0, 2);
			answer.countDown();
			// Idling the manager's own looper lets the expansion run to its end once the held
			// response is released.
			shadowOf((Looper)ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
		}
		finally
		{
			server.stop(0);
		}

		assertEquals("ERROR", last());
		assertEquals("CANCELLED_EXPANDING", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));
		// The cancelled status is also kept where readStatus can read it back, apart from the
		// broadcast.
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio539895_PlaylistManager.readStatus(app));
	}
}
