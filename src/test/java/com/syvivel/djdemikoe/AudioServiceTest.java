/*
 * Drives AudioService with intents over a three-track playlist of A, B and C. Robolectric's
 * ShadowMediaPlayer reports each file as 1000 ms long with a 100 ms preparation delay. Every
 * STATE_CHANGED broadcast's state name is recorded in order. Each test hands the service a
 * playlist, sends actions as the screen would, and then advances the main looper's clock so that
 * preparation and track ends happen. The tests cover play, pause, resume and stop, moving by
 * repeat mode, following a shuffled order, and playing a playlist loaded through the playlist
 * manager.
 */
package com.syvivel.djdemikoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private static final String[] FILES = {"http://media.djdemikoe.example:8765/a.mp3", "http://media.djdemikoe.example:8765/b.mp3", "http://media.djdemikoe.example:8765/c.mp3"};

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> states = new ArrayList<>();
	private AudioService service;

	@Before
	public void setUp()
	{
		for (String file : FILES)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 100));

		IntentFilter filter = new IntentFilter("com.syvivel.djdemikoe.broadcast.STATE_CHANGED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		ServiceHost.broadcasts().registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Appends states in arrival order, so the tests can check the exact sequence.
				states.add(intent.getStringExtra("com.syvivel.djdemikoe.extra.STATE"));
			}
		}, filter);
		service = ServiceHost.get(AudioService.class);
	}

	private static Playlist playlist(String id)
	{
		// The parallel arrays give each track, in order, its URL, its title A, B or C, an empty
		// string and the string "file".
		Playlist.Builder builder = new Playlist.Builder(id, "Songs");
		builder.setSources(FILES, new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"file", "file", "file"});
		return builder.build();
	}

	/**
	 * Sends the action as the screen does, then lets time pass
	 */
	private void send(String action, Integer track, long millis)
	{
		Intent intent = new Intent(action, null, app, service.getClass());

		// The index is added only when one is given, so pause, stop, next and previous carry none.
		if (track != null)
			intent.putExtra("com.syvivel.djdemikoe.extra.TRACK_INDEX", track);

		app.startService(intent);
		// Runs the started services, then advances the clock by millis. A value of 0 shows the
		// state before preparation, and 100 lets preparation finish.
		ServiceHost.runStartedServices();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void assertTrack(String title, AudioService.PlaybackState state)
	{
		assertEquals(title, service.getTrackTitle());
		assertEquals(state, service.getPlaybackState());
	}

	/**
	 * Every test starts from index 0 with auto-start turned off.
	 */
	private void hand(Playlist playlist)
	{
		service.setPlaylist(playlist);
		service.startIndex = 0;
		service.setAutoStart(false);
	}

	@Test
	public void playsPausesResumesAndStops()
	{
		hand(playlist("songs"));
		send(service.getPlayAction(), 1, 0);
		// Right after PLAY the track is Preparing; it reads Playing only after the 100 ms delay
		// has passed.
		assertTrack("B", AudioService.PlaybackState.Preparing);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrack("B", AudioService.PlaybackState.Playing);
		send(service.getPauseAction(), null, 0);
		assertTrack("B", AudioService.PlaybackState.Paused);
		// PLAY with the same index resumes B straight from Paused to Playing, with no Preparing in
		// between, as the recorded list confirms.
		send(service.getPlayAction(), 1, 0);
		assertTrack("B", AudioService.PlaybackState.Playing);
		send(service.getStopAction(), null, 0);
		assertFalse(service.hasTrack());
		// Exactly these five states must arrive in this order; any extra or repeated state fails
		// the test.
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
	}

	@Test
	public void movesOnByTheRepeatMode()
	{
		Playlist playlist = playlist("songs");
		hand(playlist);
		send(service.getPlayAction(), 0, 100);
		// Each send advances 100 ms, which is enough to prepare a track but not to finish its 1000
		// ms.
		send(service.getNextAction(), null, 100);
		assertTrack("B", AudioService.PlaybackState.Playing);
		send(service.getPreviousAction(), null, 100);
		// From B, previous goes to A, and previous again wraps from the first track to the last,
		// C.
		send(service.getPreviousAction(), null, 100);
		assertTrack("C", AudioService.PlaybackState.Playing);
		// After 1000 ms the last track, C, ends. With the playlist's default repeat mode, playback
		// then stops and shows the no-track title.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrack(app.getString(R.string.no_track), AudioService.PlaybackState.Stopped);

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// 1100 ms is 100 ms of preparation plus 1000 ms of play. Under ONE_TRACK, C ends and
		// starts over, so it reads Preparing.
		send(service.getPlayAction(), 2, 1100);
		assertTrack("C", AudioService.PlaybackState.Preparing);
		// The mode is changed on the same playlist object and takes effect at the next track end:
		// C ends again and wraps around to A.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrack("A", AudioService.PlaybackState.Preparing);
	}

	@Test
	public void followsTheShuffledOrder()
	{
		Playlist playlist = playlist("songs");
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// With index 2 first in the play order, next moves C to A. A ends 1100 ms later and B
		// plays, then B ends with the order used up and playback stops.
		playlist.shuffledTracks = Arrays.asList(2, 0, 1);
		hand(playlist);
		send(service.getPlayAction(), 2, 100);
		send(service.getNextAction(), null, 100);
		assertTrack("A", AudioService.PlaybackState.Playing);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrack("B", AudioService.PlaybackState.Playing);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrack(app.getString(R.string.no_track), AudioService.PlaybackState.Stopped);
	}

	@Test
	public void playsAPlaylistThatTheManagerLoads()
	{
		Playlist saved = playlist("saved");
		Audio539895_PlaylistManager.setCurrentPlaylist(saved);
		// The saved playlist is written to playlist.json through the manager's SAVE action, before
		// the service is handed a different playlist.
		ServiceHost.deliver(new Intent("com.syvivel.djdemikoe.Audio539895.PlaylistManager.action.SAVE", null, app, Audio539895_PlaylistManager.class)
				.putExtra("com.syvivel.djdemikoe.PlaylistManager.extra.FILENAME", "playlist.json"));
		hand(playlist("songs"));

		Intent intent = new Intent("com.syvivel.djdemikoe.audio.action.PLAY", null, app, AudioService.class);
		intent.putExtra("com.syvivel.djdemikoe.extra.TRACK_INDEX", 2);
		intent.putExtra("com.syvivel.djdemikoe.extra.PLAYER_TYPE", 0);
		// The PLAY intent names the saved playlist by id and carries a pending intent that makes
		// the manager load playlist.json.
		intent.putExtra("com.syvivel.djdemikoe.extra.PLAYLIST_ID", "saved");
		intent.putExtra("com.syvivel.djdemikoe.extra.PLAYLIST_MANAGER_PREFIX", Audio539895_PlaylistManager.getActionPrefix());
		intent.putExtra("com.syvivel.djdemikoe.extra.TITLE", "C");
		Intent managerIntent = Audio539895_PlaylistManager.createLoadIntent(app, "playlist.json");
		intent.putExtra("com.syvivel.djdemikoe.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, managerIntent, 0));
		app.startService(intent);
		ServiceHost.runStartedServices();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		assertEquals("saved", service.getPlaylist().id);
		// Equal id but a different object, so the service plays the playlist loaded from the file
		// rather than the instance held in memory.
		assertNotSame(saved, service.getPlaylist());
		assertTrack("C", AudioService.PlaybackState.Playing);
	}
}
