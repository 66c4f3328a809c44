/*
 * Drives the audio screen through its controls and checks the player, the views and the stored
 * preferences after each action. The fixtures used here (activity, player, app, server, HOST) and
 * the gestures (click, tapTrack and the toolbar and track-menu choosers) are inherited from
 * ScreenTestBase. The small readers below fetch a view's text, its visibility, a row's name and
 * whether a row carries the state marker. The tests cover start-up, playing and tapping tracks,
 * paused blinking and stop, previous and next, shuffle and repeat, seeking, sharing, refreshing
 * the feed and the go-to-current-track toast.
 */
package com.syvivel.djdemikoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import mediahost.MediaHostServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

public class Audio539895Test extends ScreenTestBase
{
	/**
	 * JUnit creates this folder before each test and deletes it afterwards; the refresh test
	 * serves its edited feed from it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String text(int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	/**
	 * Counts only VISIBLE as shown, so INVISIBLE and GONE both read as not shown.
	 */
	private boolean shown(int id)
	{
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * The index selects among the RecyclerView's laid-out children, not among playlist positions.
	 */
	private String row(int index)
	{
		return ((TextView)list().getChildAt(index).findViewById(R.id.track_name)).getText().toString();
	}

	/**
	 * A row counts as marked when its state image holds any drawable at all; a null drawable means
	 * unmarked.
	 */
	private boolean marked(int index)
	{
		return ((ImageView)list().getChildAt(index).findViewById(R.id.track_state)).getDrawable() != null;
	}

	@Test
	public void opensWithTitleTracksAndControls()
	{
		assertEquals("Audio", toolbar().getTitle());
		// The stubbed feed yields five rows; rows 0, 2 and 4 are spot-checked by name.
		assertEquals(5, list().getChildCount());
		assertEquals("Tone", row(0));
		assertEquals("Live", row(2));
		assertEquals("Session 2", row(4));
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
		assertEquals("No track", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_total));
		assertNotNull(activity.findViewById(R.id.contentAdLayout));
	}

	@Test
	public void playButtonAndTapPlayTheTrack()
	{
		// With no track chosen, play starts the first row, Tone, and its total time reads 3:00.
		click(R.id.play);
		assertTrue(player.isPlaying());
		assertEquals("Tone", player.getCurrentItem().title);
		assertFalse(shown(R.id.play));
		assertTrue(shown(R.id.pause));
		assertEquals("Tone", text(R.id.track_title));
		assertEquals("3:00", text(R.id.time_total));

		tapTrack(1);
		assertTrue(player.isPlaying());
		assertEquals("Song", player.getCurrentItem().title);
		// Not downloaded, so it streams from its url
		assertEquals(DataSource.toDataSource(HOST + "song.mp3"), playedSource());
		assertTrue(player.isStreaming());
		assertEquals("Song", text(R.id.track_title));
		// The marker follows the tapped row: row 1 gains it and row 0 loses it.
		assertTrue(marked(1));
		assertFalse(marked(0));
	}

	@Test
	public void pauseBlinksTheTimeAndStopStops()
	{
		tapTrack(1);
		click(R.id.pause);
		assertTrue(player.isPaused());
		assertTrue(shown(R.id.play));
		// The current time blinks while paused
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Visibility is sampled twice, 500 ms apart, and the two samples must differ. Which phase
		// the blink starts in does not matter.
		boolean visible = shown(R.id.time_current);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotEquals(visible, shown(R.id.time_current));

		// Stop ends the blinking: the current time is left visible and reset to 0:00.
		chooseFromToolbar(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
		assertTrue(shown(R.id.time_current));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void previousAndNextMoveTheSelectionThenThePlayer()
	{
		// While the player holds another screen's playlist, only the selection moves
		Playlist.Builder other = new Playlist.Builder(app);
		other.key = "another screen";
		// The player now holds a playlist under a different key. Two nexts therefore only move the
		// marker to row 2, and the player still has no current item.
		player.setPlaylist(other.build());
		click(R.id.next);
		click(R.id.next);
		assertTrue(marked(2));
		assertNull(player.getCurrentItem());
		click(R.id.prev);
		assertTrue(marked(1));

		// Play starts the selected row, Song. From then on prev and next move the player itself:
		// next goes to Live, and two prevs go back to Tone.
		click(R.id.play);
		assertEquals("Song", player.getCurrentItem().title);
		click(R.id.next);
		assertEquals("Live", player.getCurrentItem().title);
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("Tone", player.getCurrentItem().title);
	}

	@Test
	public void shuffleAndRepeatChangeTheModes()
	{
		click(R.id.play);
		click(R.id.indicator_shuffle);
		// Each toggle shows a toast and stores the mode by its enum name in the AudioActivity
		// preferences, under PLAYLIST_MODE for shuffle and REPEAT_MODE for repeat.
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		assertEquals("SHUFFLE", app.getSharedPreferences("com.syvivel.djdemikoe.AudioActivity", 0).getString("PLAYLIST_MODE", null));

		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		ImageView repeat = activity.findViewById(R.id.indicator_repeat);
		// The icon is identified by the resource it was created from: the repeat-one icon for
		// ONE_TRACK and the plain repeat icon for ALL_TRACKS.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

		// The toolbar items set a mode directly instead of cycling through the modes.
		chooseFromToolbar(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		chooseFromToolbar(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
		assertEquals("ALL_TRACKS", app.getSharedPreferences("com.syvivel.djdemikoe.AudioActivity", 0).getString("REPEAT_MODE", null));
	}

	@Test
	public void draggingTheSeekBarSeeks()
	{
		tapTrack(1);
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// Calls the listener as a user drag would, with fromUser true and progress 60000 ms. The
		// main looper is then idled so that both the seek and the 1:00 label take effect.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(60000, player.getPosition());
		assertEquals("1:00", text(R.id.time_current));
	}

	@Test
	public void shareSendsWhatIsPlayingOrTheTrack()
	{
		tapTrack(1);
		chooseFromToolbar(R.id.share);
		Intent shared = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		// The share text is "Listening to", then the title, then the track URL.
		assertEquals("Listening to Song " + HOST + "song.mp3", shared.getStringExtra(Intent.EXTRA_TEXT));

		// The row menu shares the chosen row's track (Session 1), even while Song is playing.
		chooseFromTrackMenu(3, "Share");
		shared = shadowOf(activity).getNextStartedActivity();
		assertEquals("Listening to Session 1 " + HOST + "tape1.mp3", shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsTheFeedAgainWhileSpinning() throws Exception
	{
		// The feed gains an episode before the refresh
		for (File file : new File("stubs/media").listFiles())
			Files.copy(file.toPath(), new File(folder.getRoot(), file.getName()).toPath());

		File feed = new File(folder.getRoot(), "podcast.xml");
		// Inserts a Session 3 item before the closing channel tag. The feed must contain that tag
		// with exactly two leading spaces, otherwise nothing is inserted and the later row count
		// fails.
		Files.write(feed.toPath(), new String(Files.readAllBytes(feed.toPath()), "UTF-8").replace("  </channel>",
				"    <item><title>Session 3</title><enclosure url=\"" + HOST + "tape1.mp3\"/></item>\n  </channel>").getBytes("UTF-8"));
		server.stop();
		// Restarts the server on port 8765 with the temporary folder as its root, so the refresh
		// fetches the edited feed.
		server = new MediaHostServer(8765, folder.getRoot());
		server.start();

		// Refresh expands the item's action view, which is the spinner, and starts the playlist
		// manager with its EXPAND action.
		toolbar().getMenu().performIdentifierAction(R.id.refresh, 0);
		assertTrue(toolbar().getMenu().findItem(R.id.refresh).isActionViewExpanded());
		assertEquals("com.syvivel.djdemikoe.Audio539895.PlaylistManager.action.EXPAND", shadowOf(app).peekNextStartedService().getAction());

		// Once the work settles, the spinner collapses and a sixth row, Session 3, is listed.
		settle();
		assertFalse(toolbar().getMenu().findItem(R.id.refresh).isActionViewExpanded());
		assertEquals(6, list().getChildCount());
		assertEquals("Session 3", row(5));
	}

	@Test
	public void gotoCurrentTrackShowsItsToast()
	{
		// With nothing playing, this action reports through a toast.
		chooseFromToolbar(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}
}
