/*
 * Runs playlist load, expand and save jobs one at a time on a background worker and reports each
 * outcome through local broadcasts. Each step records a PlaylistStatus both in a field and in
 * private shared preferences, where static helpers read it from any context. Results pass through
 * the static currentPlaylist, while broadcasts carry only a filename, a playlist id or a status
 * name. A cancel request is handled in onStartCommand by setting flags that the running job
 * checks.
 */
package com.syvivel.djdemikoe;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio539895_PlaylistManager extends IntentService {
	private static final String ACTION_CANCEL = "com.syvivel.djdemikoe.Audio539895.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.syvivel.djdemikoe.Audio539895.PlaylistManager.action.EXPAND";

	private static final String BROADCAST_ERROR = "com.syvivel.djdemikoe.Audio539895.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.syvivel.djdemikoe.Audio539895.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.syvivel.djdemikoe.Audio539895.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.syvivel.djdemikoe.Audio539895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.syvivel.djdemikoe.Audio539895.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syvivel.djdemikoe.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "com.syvivel.djdemikoe.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.syvivel.djdemikoe.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.syvivel.djdemikoe.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.syvivel.djdemikoe.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syvivel.djdemikoe.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.syvivel.djdemikoe.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = "com.syvivel.djdemikoe.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.syvivel.djdemikoe.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String PACKAGE_NAME = "com.syvivel.djdemikoe.Audio539895.PlaylistManager";

	private static final String ACTION_LOAD = "com.syvivel.djdemikoe.Audio539895.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.syvivel.djdemikoe.Audio539895.PlaylistManager.action.SAVE";

	private static final String STATUS_KEY = "STATUS";

	/**
	 * Shared by all callers and service instances. A successful load or expansion replaces it
	 * before broadcasting, and SAVE and EXPAND jobs read from it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * A maximum age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio539895_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Written on the main thread by onStartCommand and read by the worker thread, hence volatile;
	 * once set it stays true for this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Kept in fields so that onStartCommand and onDestroy, on the main thread, can cancel the
	 * expansion or file operation the worker is running.
	 */
	private volatile Playlist.Builder expander;

	private volatile Playlist.PlaylistFile playlistFile;

	private volatile PlaylistStatus status;

	/**
	 * The name is used for the worker thread. The status reads UNKNOWN until the first job calls
	 * setStatus.
	 */
	public Audio539895_PlaylistManager() {
		super("Audio539895_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns the loaded playlist, or null with the status set to STALE, NOT_FOUND or
	 * ERROR_LOADING. When the file is cancelled or reports FAILED, null is returned and the status
	 * stays as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled()
						&& playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
					long elapsed = now - playlistFile.timestamp;
					// Example with the one-day default of 86,400,000 ms: a file saved 25 hours ago
					// has an elapsed time of 90,000,000 ms and is STALE. A timestamp in the future
					// gives a negative elapsed time and is also STALE.
					if (maxAgeMillis > 0
							&& (elapsed < 0 || elapsed > maxAgeMillis)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = new Playlist(playlistFile, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus and falls back to UNKNOWN when none has been
	 * written; the stored string must be a PlaylistStatus name for valueOf to accept it.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = wrapper.getSharedPreferences(
				PACKAGE_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(STATUS_KEY)) {
			result = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Every ACTION_ and BROADCAST_ string in this class starts with this value.
	 */
	public static String getActionPrefix() {
		return "com.syvivel.djdemikoe.Audio539895.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist to a private app file of that name and broadcasts PLAYLIST_SAVED with
	 * the filename. A null playlist, a null or empty filename, or any IOException ends in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			DataOutputStream out = null;
			try {
				// The file state moves from SAVING to DONE on success or to FAILED on a write
				// error; the error is rethrown so the outer catch skips the success broadcast.
				playlistFile.state = Playlist.PlaylistFile.FileState.SAVING;
				try {
					out = new DataOutputStream(new BufferedOutputStream(
							openFileOutput(filename, MODE_PRIVATE)));
					playlistFile.write(out);
					playlistFile.state = Playlist.PlaylistFile.FileState.DONE;
				} catch (IOException e) {
					playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
					throw e;
				} finally {
					// Buffered data is flushed before closing, and the nested finally closes the
					// stream even when flush throws.
					if (out != null) {
						try {
							out.flush();
						} finally {
							out.close();
						}
					}
				}
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and persists the enum name, so readStatus sees the same value from any
	 * context.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPrefs = this.getSharedPreferences(
				PACKAGE_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends BROADCAST_ERROR with the current status name; the filename and playlist id are added
	 * only when they are not null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the file operation is left alone; otherwise a file still
		// loading or saving is marked CANCELLED.
		if (this.status != PlaylistStatus.SAVING) {
			if (playlistFile != null
					&& (playlistFile.state == Playlist.PlaylistFile.FileState.LOADING
							|| playlistFile.state == Playlist.PlaylistFile.FileState.SAVING)) {
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if (expander != null
				&& (expander.state == Playlist.Builder.BuilderSource.PENDING
						|| expander.state == Playlist.Builder.BuilderSource.RUNNING)) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding reports true while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age: one day
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel from the service flag, the file or the expander turns the result
					// into CANCELLED_LOADING, even if a playlist was loaded.
					if (cancelled
							|| ((playlistFile != null && playlistFile
									.isCancelled()))
							|| ((expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// receivers pick the playlist up from the static field
								currentPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcaster.sendBroadcast(loadedIntent);
							}
						} else {
							// The status sent here is the one loadPlaylist left, such as STALE or
							// NOT_FOUND.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(notLoadedIntent);
						}
					}
				} else {
					// A null or empty filename never reaches loadPlaylist and is reported as
					// ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the current static playlist; with none set, the job fails
				// with ERROR_EXPANDING and no playlist id.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					String playlistId = playlist.id;
					// Each resource id defaults to 0 when absent. The four ids name the string
					// arrays of files, titles, descriptions and track types that are passed to the
					// builder.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String savePlaylistFilename = intent
							.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs both the SAVE_AFTER_EXPANDING flag and a
					// filename that is not empty.
					final boolean savePlaylist = !("".equals(savePlaylistFilename))
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							Resources resources = this.getResources();
							if (resources != null) {
								// The builder takes the id, name, description, author, category
								// and artwork of the source playlist; expand then receives the
								// four arrays and build produces the new playlist.
								expander = new Playlist.Builder(playlist.id,
										playlist.name);
								if (expander != null) {
									String[] files = null;
									String[] titles = null;
									String[] descriptions = null;
									String[] trackTypes = null;
									files = resources
											.getStringArray(filesResId);
									titles = resources
											.getStringArray(titlesResId);
									descriptions = resources
											.getStringArray(descriptionsResId);
									trackTypes = resources
											.getStringArray(trackTypesResId);
									expander.description = playlist.description;
									expander.author = playlist.author;
									expander.category = playlist.category;
									expander.artwork = playlist.artwork;
									expandedPlaylist = expander.expand(files,
											titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}
					// The builder may have been cancelled from onStartCommand during expand, and
					// then no EXPANDED broadcast is sent.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// On success the expanded playlist is passed to AudioService, replaces
						// currentPlaylist and is announced under its own id instead of the source
						// id.
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								playlistId = expandedPlaylist.id;
								Intent expandedIntent = new Intent();
								expandedIntent
										.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// receivers pick the playlist up from the static field
								currentPlaylist = expandedPlaylist;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlistId);
								broadcaster.sendBroadcast(expandedIntent);
							}
							// The save runs in this same worker call, so the status moves on from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (savePlaylist) {
								savePlaylist(expandedPlaylist,
										savePlaylistFilename);
							}
						} else if (!cancelled) {
							// When the cancel flag was already set, CANCELLED_EXPANDING has been
							// broadcast earlier, so no second error is sent here.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent would only reach it
			// after the running job had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, but onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
