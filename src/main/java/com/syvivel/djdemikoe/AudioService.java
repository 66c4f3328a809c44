/*
 * Plays the tracks of a playlist as a service, one MediaPlayer per track, and reports every change
 * by local broadcast. onStartCommand dispatches the actions. A PLAY for a playlist not yet held
 * goes through awaitPlaylist, which waits for the manager to call onPlaylistLoaded or to broadcast
 * a failure. play prepares the player asynchronously, and onPrepared starts it. At each track end
 * the playlist decides whether play or stop follows. The static instance is how the manager
 * reaches the running service.
 */
package com.syvivel.djdemikoe;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player: plays the tracks of its playlist, started with the actions below, and broadcasts its
 * state, track and position
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState
	{
		Preparing, Playing, Paused, Stopped
	}

	/**
	 * The running instance, which the playlist manager hands its playlists to
	 */
	private static AudioService instance;

	/**
	 * Read only by START, and only when autoStart is set.
	 */
	public int startIndex;
	private boolean autoStart;
	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	/**
	 * True while the current track plays from its downloaded file
	 */
	private boolean playingCachedFile;
	private PlaybackState playbackState = PlaybackState.Stopped;
	/**
	 * Taken from each start intent, or kept when the extra is absent; echoed in every
	 * STATE_CHANGED.
	 */
	private int playerType;
	private LocalBroadcastManager broadcaster;
	/**
	 * The playlist a PLAY is waiting for, while the playlist manager loads it, and the track to play
	 */
	private String awaitedPlaylistId;
	private int awaitedIndex;

	/**
	 * Any failure broadcast from the manager drops the wait, so a playlist that arrives later is
	 * ignored.
	 */
	private final BroadcastReceiver managerReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			stopWaiting();
		}
	};

	/**
	 * Posting to the main looper runs the check on the thread of onStartCommand, whatever thread
	 * calls this.
	 */
	public static void onPlaylistLoaded(final Playlist playlist)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (instance != null && instance.awaitedPlaylistId != null && instance.awaitedPlaylistId.equals(playlist.id))
				{
					// Clearing the awaited id first means a second delivery of the same playlist
					// does not restart playback.
					instance.stopWaiting();
					instance.setPlaylist(playlist);
					instance.play(instance.awaitedIndex);
				}
			}
		});
	}

	/**
	 * An expanded playlist is handled like a loaded one and plays only if it is still awaited.
	 */
	public static void onPlaylistExpanded(Playlist playlist)
	{
		onPlaylistLoaded(playlist);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		release();
		stopWaiting();
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		playerType = intent.getIntExtra("com.syvivel.djdemikoe.extra.PLAYER_TYPE", playerType);

		if ("com.syvivel.djdemikoe.audio.action.START".equals(action))
		{
			if (autoStart)
				play(startIndex);
		}
		else if (getPlayAction().equals(action))
		{
			String playlistId = intent.getStringExtra("com.syvivel.djdemikoe.extra.PLAYLIST_ID");

			// Example: a PLAY naming playlist "b" while "a" is held waits for "b". With no id, or
			// "a" again, the held playlist is used. With no id and no playlist, nothing happens.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
			{
				awaitPlaylist(intent, playlistId);
			}
			else if (playlist != null)
			{
				// Without TRACK_INDEX, the playlist's current index is used.
				int index = intent.getIntExtra("com.syvivel.djdemikoe.extra.TRACK_INDEX", playlist.getCurrentIndex());

				// Paused on the same track (by matches, so equal normalized URLs count), the
				// player resumes instead of starting over.
				if (isPaused() && AudioItem.matches(currentItem, playlist.getTrack(index)))
				{
					player.start();
					setState(PlaybackState.Playing);
				}
				else
				{
					play(index);
				}
			}
		}
		else if (getPauseAction().equals(action))
		{
			if (isPlaying())
			{
				player.pause();
				setState(PlaybackState.Paused);
			}
		}
		else if (getStopAction().equals(action))
		{
			stop();
		}
		else if (getPreviousAction().equals(action))
		{
			if (playlist != null)
			{
				playlist.previous();
				play(playlist.getCurrentIndex());
			}
		}
		else if (getNextAction().equals(action))
		{
			// When advance returns false, nothing changes and the current track keeps playing.
			if (playlist != null && playlist.advance(Playlist.PlaybackTrigger.MANUAL))
				play(playlist.getCurrentIndex());
		}

		// The service is not restarted with a null intent after being killed.
		return START_NOT_STICKY;
	}

	/**
	 * Has the playlist manager load the playlist; the PLAY goes on when the manager hands it over, or
	 * is given up when the manager reports a failure
	 */
	private void awaitPlaylist(Intent intent, String playlistId)
	{
		// Drops any earlier wait and unregisters its receiver before registering again.
		stopWaiting();
		awaitedPlaylistId = playlistId;
		awaitedIndex = intent.getIntExtra("com.syvivel.djdemikoe.extra.TRACK_INDEX", 0);
		// The failure actions are built from the manager's prefix: prefix "p." gives
		// "p.broadcast.ERROR".
		String prefix = intent.getStringExtra("com.syvivel.djdemikoe.extra.PLAYLIST_MANAGER_PREFIX");
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.registerReceiver(managerReceiver, filter);
		// The title is shown while the playlist loads.
		send(new Intent("com.syvivel.djdemikoe.broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra("com.syvivel.djdemikoe.extra.NOW_PLAYING_TEXT", intent.getStringExtra("com.syvivel.djdemikoe.extra.TITLE")));

		try
		{
			((PendingIntent)intent.getParcelableExtra("com.syvivel.djdemikoe.extra.PLAYLIST_LOAD_INTENT")).send();
		}
		catch (PendingIntent.CanceledException e)
		{
			// A cancelled load intent ends the wait at once.
			stopWaiting();
		}
	}

	private void stopWaiting()
	{
		awaitedPlaylistId = null;
		broadcaster.unregisterReceiver(managerReceiver);
	}

	/**
	 * Plays the playlist's track at the index, from the app's assets, from the file the download
	 * cache holds for its url, or from its url
	 */
	private void play(int index)
	{
		// An out-of-range index or no playlist stops playback instead of failing.
		if (playlist == null || !playlist.canPlay(index))
		{
			stop();
			return;
		}

		// The previous player is released before a new one is made for this track.
		release();
		AudioItem item = playlist.getTrack(index);
		playlist.setCurrentIndex(index);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);

		try
		{
			if (item.isAsset())
			{
				// Example: audioFolder "audio" and url "a.mp3" open the asset "audio/a.mp3".
				AssetFileDescriptor file = getAssets().openFd(playlist.audioFolder + "/" + item.url);
				player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				file.close();
			}
			else
			{
				// The cache the screen registers under its cache file
				AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
				// The downloaded file is used only when the cache lists it and the file still
				// exists; otherwise the url streams. playingCachedFile feeds isStreaming.
				String path = cache != null && cache.isCached(item.url) ? cache.getPath(item.url) : null;
				playingCachedFile = path != null && new File(path).exists();
				player.setDataSource(playingCachedFile ? path : item.url);
			}

			// Returns at once; onPrepared starts playback later.
			player.prepareAsync();
		}
		catch (IOException e)
		{
			// currentItem stays null after the stop, so the error names the item directly.
			e.printStackTrace();
			stop();
			sendError(item);
			return;
		}

		// currentItem is set only once a data source was accepted.
		currentItem = item;
		send(new Intent("com.syvivel.djdemikoe.broadcast.TRACK_CHANGED"));
		send(new Intent("com.syvivel.djdemikoe.broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra("com.syvivel.djdemikoe.extra.NOW_PLAYING_TEXT", item.title));
		setState(PlaybackState.Preparing);
	}

	private void stop()
	{
		release();
		currentItem = null;
		setState(PlaybackState.Stopped);
	}

	private void release()
	{
		if (player != null)
			player.release();

		player = null;
	}

	private void setState(PlaybackState state)
	{
		playbackState = state;

		// The playlist's own copy of the state is kept in step with the service's.
		if (playlist != null)
			playlist.playbackState = state;

		send(new Intent("com.syvivel.djdemikoe.broadcast.STATE_CHANGED").putExtra("com.syvivel.djdemikoe.extra.STATE", state.name()).putExtra("com.syvivel.djdemikoe.extra.PLAYER_TYPE", playerType));
	}

	private void sendError(AudioItem item)
	{
		send(new Intent("com.syvivel.djdemikoe.broadcast.ERROR").putExtra("com.syvivel.djdemikoe.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, item.title)));
	}

	private void send(Intent intent)
	{
		broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * The end of a track moves on by the playlist's repeat and shuffle modes
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		// advance applies the repeat and shuffle modes; false means the playlist has ended.
		if (playlist.advance(Playlist.PlaybackTrigger.TRACK_END))
			play(playlist.getCurrentIndex());
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		// Captured before stop clears currentItem. Returning true tells MediaPlayer the error is
		// handled, so onCompletion is not also called.
		AudioItem item = currentItem;
		stop();
		sendError(item);
		return true;
	}

	public String getPlayAction()
	{
		return "com.syvivel.djdemikoe.audio.action.PLAY";
	}

	public String getPauseAction()
	{
		return "com.syvivel.djdemikoe.audio.action.PAUSE";
	}

	public String getStopAction()
	{
		return "com.syvivel.djdemikoe.audio.action.STOP";
	}

	public String getPreviousAction()
	{
		return "com.syvivel.djdemikoe.audio.action.PREVIOUS";
	}

	public String getNextAction()
	{
		return "com.syvivel.djdemikoe.audio.action.NEXT";
	}

	public PlaybackState getPlaybackState()
	{
		return playbackState;
	}

	public boolean isPreparing()
	{
		return playbackState == PlaybackState.Preparing;
	}

	public boolean isPlaying()
	{
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return playbackState == PlaybackState.Paused;
	}

	public boolean hasTrack()
	{
		return currentItem != null;
	}

	/**
	 * @return True if the current track comes over the network
	 */
	public boolean isStreaming()
	{
		return currentItem != null && currentItem.hasUrl() && !playingCachedFile;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public String getTrackTitle()
	{
		return currentItem != null ? currentItem.title : getString(R.string.no_track);
	}

	/**
	 * @return The position in ms, or -1 when unknown
	 */
	public int getPosition()
	{
		// The player is read only in Playing or Paused, when it is prepared. Preparing and Stopped
		// give -1.
		return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
	}

	/**
	 * @return The duration in ms, or -1 when unknown
	 */
	public int getDuration()
	{
		return isPlaying() || isPaused() ? player.getDuration() : -1;
	}

	public void seekTo(int position)
	{
		// A seek in any other state is ignored and sends no broadcast.
		if (isPlaying() || isPaused())
		{
			player.seekTo(position);
			send(new Intent("com.syvivel.djdemikoe.broadcast.POSITION_CHANGED").putExtra("com.syvivel.djdemikoe.extra.SEEK_POSITION", position));
		}
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		// Replacing the playlist neither stops nor changes the track that is playing.
		this.playlist = playlist;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		// Without a playlist, the modes read as OFF and SEQUENTIAL, and setting them does nothing.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setAutoStart(boolean autoStart)
	{
		this.autoStart = autoStart;
	}
}
