/*
 * Shows one audio playlist as a list with a transport bar, and drives playback, downloads and
 * playlist loading through a bound player service, a bound cache service and a playlist manager
 * service. onCreate builds the playlist from four resource string arrays, or asks the manager to
 * load or expand it; the manager replies by local broadcast, and PlaylistManagerReceiver turns
 * each reply into a new playlist field. onStart binds both services and registers the receivers;
 * onStop saves, unbinds and unregisters them. Context menu entries carry the track index as their
 * item id and the action code as their group id.
 */
package com.syvivel.djdemikoe;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is the click listener for its own transport buttons and the track click and track
 * menu listener for PlaylistAdapter. refreshPlaylistAdapter passes this activity to the adapter
 * three times, so every route ends in the same playlist and service fields.
 */
public class Audio539895 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
	// = Implementation of the View.OnClickListener interface =======================

	@Override
	public void onClick(View view)
	{
		// Clicks arrive here and are told apart by view id; a null view is ignored.
		if (view == null)
			return;
		
		int id = view.getId();
		
		if (id == com.syvivel.djdemikoe.R.id.play)
		{
			if (audioService != null)
			{
				// The service is handed this activity's playlist, and startIndex is reset to 0,
				// before the play intent goes out. Play therefore works even when the service last
				// held another playlist. The track extra is the playlist's current index, or 0
				// when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playerIntent.putExtra("com.syvivel.djdemikoe.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playerIntent.putExtra("com.syvivel.djdemikoe.extra.PLAYER_TYPE", 0);
				// Like the other transport commands, play is sent as an intent action through
				// startService rather than as a method call on the bound service.
				startService(playerIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == com.syvivel.djdemikoe.R.id.pause)
		{
			if (audioService != null)
			{
				// Pause and stop need only a bound service; they are sent whichever playlist the
				// service holds.
				Intent playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(playerIntent);
			}
		}
		else if (id == com.syvivel.djdemikoe.R.id.stop)
		{
			if (audioService != null)
			{
				Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(playerIntent);
			}
		}
		else if (id == com.syvivel.djdemikoe.R.id.prev)
		{
			// When the service holds a playlist matching this one, the service moves to the
			// previous track. Otherwise only the local current index moves and the list redraws,
			// so the highlight changes without starting playback.
			if (isPlaylistPlaying())
			{
				Intent playerIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(playerIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == com.syvivel.djdemikoe.R.id.next)
		{
			if (isPlaylistPlaying())
			{
				Intent playerIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(playerIntent);
			}
			else
			{
				if (playlist != null)
				{
					// The MANUAL trigger tells the playlist that the step comes from the user when
					// it picks the next index.
					playlist.advance(Playlist.PlaybackTrigger.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == com.syvivel.djdemikoe.R.id.indicator_shuffle)
		{
			// Any mode other than SEQUENTIAL, including SHUFFLE, is switched back to SEQUENTIAL;
			// the toast text states the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == com.syvivel.djdemikoe.R.id.indicator_repeat)
		{
			// Each click moves one step round the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
			// OFF, starting from the mode stored in preferences.
			Playlist.RepeatMode currMode = getRepeatMode();
			
			switch (currMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	// = Implementation of the PlaylistAdapter.TrackClickListener interface =========

	@Override
	public final void onTrackClick(int index)
	{
		// A negative index, such as the -1 a list reports for a row without an adapter position,
		// is ignored.
		if (index < 0)
			return;

		// playTrack moves the current index and asks the service to play that track.
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	// = Implementation of the PlaylistAdapter.TrackMenuListener interface ==========

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int track)
	{
		// Without a playlist, or with an index out of range, the menu gets no entries at all.
		if (playlist == null || !playlist.isValidIndex(track))
			return;
		
		// The item may be null even for a valid index. The header then falls back to a generic
		// title, and the track info and download entries are left out.
		AudioItem item = playlist.getTrack(track);
		
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// Every entry is added with the action code as its group id and the track index as its
			// item id. onContextItemSelected reads both back, so the codes here and there must
			// stay in step.
			menu.add(6, track, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// The download entries are offered for a cacheable track that is not live, by its cache
		// state (11 download and play, 12 queue, 13 cancel, 19 delete)
		if (item != null && item.isCacheable() && !item.source.isLive() && audioCacheService != null)
		{
			// Cache entries are keyed by the track URL, and their state decides which download
			// entries appear.
			CacheItem.CacheState cacheState = audioCacheService.getCacheItem(item.url).state;
			
			if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING)
			{
				menu.add(13, track, 0, R.string.audio_context_menu_cancel_download);
			}
			else if (isCachedFileAvailable(item.url))
			{
				menu.add(19, track, 0, R.string.audio_context_menu_delete_download);
			}
			else
			{
				menu.add(11, track, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, track, 0, R.string.audio_context_menu_queue_download);
			}
		}
		
		// The player entries follow the player's state for this track (14 play, 16 pause, 17 stop,
		// 18 restart)
		boolean currentTrack = isPlaylistPlaying() && playlist.getCurrentIndex() == track && audioService.hasTrack();
		boolean playing = currentTrack && audioService.isPlaying();
		boolean started = playing || (currentTrack && audioService.isPaused());
		
		if (!playing)
			menu.add(14, track, 0, R.string.audio_context_menu_play);
		
		if (playing)
			menu.add(16, track, 0, R.string.audio_context_menu_pause);
		
		if (started)
			menu.add(17, track, 0, R.string.audio_context_menu_stop);
		
		// Restart is also offered for a track that has not started but whose cache entry records
		// progress above 0, so that progress can be reset to 0.
		if (started || (audioCacheService != null && audioCacheService.getCacheItem(playlist.getTrackFile(track)).progress > 0))
			menu.add(18, track, 0, R.string.audio_context_menu_restart);

		// The ringtone entry also needs phone service; hasPhoneService reports phone service as
		// present when no telephony manager is returned.
		if (ringtoneMenuEnabled && hasPhoneService())
			menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
		
		if (notificationMenuEnabled)
			menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
		
		if (alarmMenuEnabled)
			menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
		
		if (shareMenuEnabled)
			menu.add(4, track, 0, R.string.audio_context_menu_share);
	}

	// = Overrides of AndromoActivity methods =======================================

	@Override
	protected String getActivityTypeForAnalytics()
	{
		// Fixed type label the base class uses for analytics.
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// The title comes from the same string resource that onCreate sets as the toolbar title.
		return getString(com.syvivel.djdemikoe.R.string.Audio539895_activity_title);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return compatHelper.isActivityAvailable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent names come from the same string array that onCreate scans to find
		// activityIndex.
		return getResources().getStringArray(com.syvivel.djdemikoe.R.array.activity_000_classes);
	}
	
	/**
	 * 
	 * @return True, if the activity should handle global custom window color changes; false otherwise
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor)
	{
		// A swatch color of -1 means no swatch was found. The control bar then keeps its
		// background, while the toolbar colors are still reapplied with the title color.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;	// Swatch color
			LinearLayout musicControls = findViewById(com.syvivel.djdemikoe.R.id.music_controls);
			
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}

		// A title color of -1 makes applyToolbarColors fall back to the theme's toolbar color.
		applyToolbarColors(titleColor);
	}
	
	/**
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Code 50 is the one requestWriteSettingsThenSet uses when it opens the system write
			// settings screen, so a pending sound request resumes or is dropped here.
			case 50:	// Returning from the system write settings screen

				if (canWriteSettings())
				{
					//
					// If the permission was granted and we have a pending request, proceed
					//
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
						setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
				else
				{
					//
					// The user didn't grant the permission, so clear the pending request
					//
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}

				break;
		}

		// The base class sees every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected void setContentView()
	{
		// audio_main must supply the recycler, which onCreate uses without a null check, as well
		// as the control bar stub and the ad container.
		setContentView(com.syvivel.djdemikoe.R.layout.audio_main);
	}
	
	/**
	 * 
	 * @param bundle
	 */
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		// Fetched first because onStart registers the receivers, and onStop unregisters them,
		// through this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio539895_activity_title);
		// The control bar is a stub filled with the music_controls layout; if inflation gives no
		// view, the stub is hidden.
		ViewStub viewStub = findViewById(com.syvivel.djdemikoe.R.id.music_controls);

		if (viewStub != null)
		{
			viewStub.setLayoutResource(com.syvivel.djdemikoe.R.layout.music_controls);
			// The inflated root keeps the id from its own layout instead of taking one from the stub.
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			
			if (view == null)
				viewStub.setVisibility(View.GONE);
		}
		
		// The play and pause buttons are kept in fields because updatePlayPauseButtons switches
		// their visibility; the other buttons only need a click listener.
		if (playButton == null)
			playButton = findViewById(com.syvivel.djdemikoe.R.id.play);
		
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = findViewById(com.syvivel.djdemikoe.R.id.pause);
		
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton prevButton = findViewById(com.syvivel.djdemikoe.R.id.prev);
		
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		
		ImageButton nextButton = findViewById(com.syvivel.djdemikoe.R.id.next);
		
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		
		ImageButton shuffleButton = findViewById(com.syvivel.djdemikoe.R.id.indicator_shuffle);
		
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		
		ImageButton repeatButton = findViewById(com.syvivel.djdemikoe.R.id.indicator_repeat);
		
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		
		// The recycler is used without a null check. Fixed size lets the many notifyDataSetChanged
		// calls refresh rows without measuring the list again.
		trackList = findViewById(com.syvivel.djdemikoe.R.id.recycler);
		trackList.setHasFixedSize(true);
		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);
		//
		// Determine the activity index
		//
		if (activityIndex == -1)
		{
			// Scans the parent class array for an entry that, prefixed with the package name and a
			// dot, equals this class name. The first match sets activityIndex, and no match leaves
			// it at -1. Example: the entry "Audio539895" becomes the package name plus
			// ".Audio539895" and matches this class.
			activityIndex = -1;
			String[] activities = getResources().getStringArray(com.syvivel.djdemikoe.R.array.activity_000_classes);
			String activityClassName = this.getClass().getName();
			String packagePrefix = getPackageName() + ".";
			
			for (int ii = 0, length = activities.length; ii < length; ii++)
			{
				String checkName = packagePrefix + activities[ii];
				
				if (activityClassName.equals(checkName))
				{
					activityIndex = ii;
					break;
				}
			}
		}
		
		// Becomes true when the track info dialog was open, or a metadata fetch was pending,
		// before recreation; it forces the playlist load below to use a max age of 0.
		boolean pendingTrackInfo = false;
		
		// In this labelled block, the breaks end playlist setup early but still reach the volume,
		// ad banner, rotation and color steps after it.
		intialize: {
			
			if (null != bundle)
			{
				// The restored values mirror the keys written in onSaveInstanceState.
				showingTrackInfo = bundle.getBoolean(INSTANCE_SHOWING_TRACK_INFO_KEY);
				pendingTrackInfo = showingTrackInfo;
				lastBadUrl = bundle.getString(INSTANCE_LAST_BAD_7HTML_KEY);
				pendingTrackInfoItem = bundle.getParcelable(INSTANCE_GETTING_TRACK_INFO_KEY);
				
				if (pendingTrackInfoItem != null)
					pendingTrackInfo = true;
				
				trackInfoTitle = bundle.getString(INSTANCE_TRACK_INFO_TITLE_KEY);
				trackInfoAlbum = bundle.getString(INSTANCE_TRACK_INFO_ALBUM_KEY);
				trackInfoArtist = bundle.getString(INSTANCE_TRACK_INFO_ARTIST_KEY);
				trackInfoYear = bundle.getString(INSTANCE_TRACK_INFO_YEAR_KEY);
				trackInfoShoutcast = bundle.getString(INSTANCE_TRACK_INFO_SHOUTCAST_KEY);
				trackInfoDescription = bundle.getString(INSTANCE_TRACK_INFO_DESCRIPTION_KEY);
				trackInfoScrollY = bundle.getInt(INSTANCE_TRACK_INFO_SCROLLY_KEY, 0);
				statusText = bundle.getString(INSTANCE_STATUS);
				
				// A restored status is shown at once, before the service connects.
				if (statusText != null)
					setTrackTitle(statusText);
				
				// A refresh spin requested before the menu existed is kept, so onCreateOptionsMenu
				// starts it.
				refreshSpinning = bundle.getBoolean(INSTANCE_START_PROGRESS_WHEN_ACTION_READY_KEY);
				refreshActionNeeded = bundle.getBoolean(INSTANCE_REFRESH_ACTION_NEEDED);
				playlistExpandable = bundle.getBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE);
			}
			//
			// Get the intent and parse the information it contains
			//
			Intent intent = getIntent();

			if (null != intent)
			{
				// The value is -1 when the extra is missing. A track index here is played once,
				// after both the playlist and the service are ready, in refreshPlaylistAdapter or
				// in the player connection.
				autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
				intent.getBooleanExtra("fromNotification", false);
			}
			//
			// If the playlist manager is already working, wait for its broadcasts;
			// otherwise load an expandable playlist through the manager, or build
			// the playlist from the resources
			//
			pendingAutoPlayFirst = false;
			
			// While the manager is busy, a fresh start (no bundle) takes the refresh flags from
			// Playlist.isExpandable, and a recreation keeps its restored values. Either way the
			// activity then waits for the manager's broadcast instead of loading again.
			if (Audio539895_PlaylistManager.isLoadingOrExpanding(this))
			{
				if (bundle == null)
					refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this);
				
				// Only an expansion starts the spinner; a plain load does not.
				if (Audio539895_PlaylistManager.isExpanding(this))
					startRefreshSpin();
				
				break intialize;
			}
			//
			// Check playlist expandable status
			//
			playlistExpandable = Playlist.isExpandable(this);
			//
			// Load the playlist through the playlist manager
			//
			if (playlistExpandable)
			{
				refreshActionNeeded = true;
				// Example: with no track info dialog open or pending, the max age is
				// DEFAULT_MAX_AGE, 86,400,000 ms or 24 hours; with one open or pending, it is 0.
				long maxAge = !showingTrackInfo && !pendingTrackInfo ? DEFAULT_MAX_AGE : 0;
				// The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
				// PlaylistManagerReceiver handles.
				loadPlaylistService(maxAge);
				break intialize;
			}
			//
			// Load the playlist from the resources
			//
			Playlist.Builder builder = new Playlist.Builder(this);
			builder.key = AUDIO_PLAYLIST_ID;
			builder.source = Playlist.Builder.BuilderSource.RESOURCES;
			Resources resources = getResources();
			builder.setSources(resources.getStringArray(com.syvivel.djdemikoe.R.array.Audio539895_track_files), resources.getStringArray(com.syvivel.djdemikoe.R.array.Audio539895_track_titles), resources.getStringArray(com.syvivel.djdemikoe.R.array.Audio539895_track_descriptions), resources.getStringArray(com.syvivel.djdemikoe.R.array.Audio539895_track_types));
			builder.loadMode = Playlist.LoadMode.AUTOMATIC;
			builder.shuffleMode = getShuffleMode();
			builder.repeatMode = getRepeatMode();
			builder.ownerClass = getClass().getName();
			playlist = builder.build();
			// Installs the adapter and restores the saved scroll position. Autoplay waits until
			// the service reference is also set.
			refreshPlaylistAdapter();
		}
		//
		// Volume control stream
		//
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		//
		// Attach the ad banner
		//
		LinearLayout layout = findViewById(com.syvivel.djdemikoe.R.id.contentAdLayout);
		AdManager.attachBanner(this, layout);
		//
		// Get display rotation
		//
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null)
			displayRotation = display.getRotation();
		//
		// Initialize toolbar colors
		//
		applyToolbarColors(-1);
	}
	
	/**
	 * Instance state is restored in onCreate
	 * 
	 * @param bundle
	 */
	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * 
	 * @param bundle
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		// Writes the keys that onCreate reads back. A pending track info item is written only when
		// present, so onCreate finds null otherwise.
		super.onSaveInstanceState(bundle);
		//
		// Track info save section
		//
		if (pendingTrackInfoItem != null)
			bundle.putParcelable(INSTANCE_GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);

		bundle.putString(INSTANCE_LAST_BAD_7HTML_KEY, lastBadUrl);
		bundle.putBoolean(INSTANCE_SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(com.syvivel.djdemikoe.R.id.scrollview);
			
			if (scrollView != null)
			{
				// The scroll offset is read from the live dialog only while it shows; otherwise
				// the key is not written.
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt(INSTANCE_TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
			}
		}

		bundle.putString(INSTANCE_TRACK_INFO_TITLE_KEY, trackInfoTitle);
		bundle.putString(INSTANCE_TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		bundle.putString(INSTANCE_TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		bundle.putString(INSTANCE_TRACK_INFO_YEAR_KEY, trackInfoYear);
		bundle.putString(INSTANCE_TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		bundle.putString(INSTANCE_TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		//
		// Refresh progress save section
		//
		bundle.putBoolean(INSTANCE_START_PROGRESS_WHEN_ACTION_READY_KEY, refreshSpinning);
		bundle.putBoolean(INSTANCE_REFRESH_ACTION_NEEDED, refreshActionNeeded);
		bundle.putBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		bundle.putString(INSTANCE_STATUS, statusText);
	}

	/**
	 * 
	 * @param item
	 * 
	 * @return True if the selection was handled, else the result from super.onContextItemSelected(item)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index stored by onCreateTrackMenu; -1 marks an entry with no
		// track.
		int track = item.getItemId();
		//
		// Without a track the default handler takes the selection
		//
		if (track == -1)
			return super.onContextItemSelected(item);
		
		// The group id is the action code added in onCreateTrackMenu.
		int groupId = item.getGroupId();
		
		switch(groupId)
		{
			case 6:	// Show track info
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getTrack(track);
					
					if (audioItem != null)
					{
						audioItem.source.isLive();
						// The pending item must be set before showDialog, because onPrepareDialog
						// reads it to pick which metadata task to run.
						pendingTrackInfoItem = audioItem;
						showDialog(METADATA_WAIT_DIALOG);
					}
				}
				
				break;
			}
			
			// Both group codes play the selected track.
			case 14:	// Play current item
			case 15:
			{
				playTrack(track);
				getEventName();
				getActivityTitleForAnalytics();
				
				break;
			}
			
			case 16:	// Pause current item
			{
				// Pause and stop act only when the service holds this playlist and the playlist
				// can play the track; autostart is turned off first.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.canPlay(track))
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(playerIntent);
				}
				
				break;
			}
			
			case 17:	// Stop current item
			{
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.canPlay(track))
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playerIntent);
				}
				
				break;
			}
			
			case 18:	// Restart current item
			{
				if (audioService != null && playlist != null)
				{
					// Example: if the service holds this playlist, it seeks to 0 and the cache
					// progress for the track file is cleared. If it does not, but the cache
					// service is bound, only the cache progress is cleared. Both routes redraw the
					// list so the new progress shows.
					boolean restart = playlist.matches(audioService.getPlaylist()) && playlist.canPlay(track);
					
					if (restart)
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						
						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getTrackFile(track), 0);
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getTrackFile(track), 0);
						restart = true;	// Force list to refresh for new progress value
					}
					
					if (restart)
					{
						RecyclerView.Adapter adapter = trackList.getAdapter();
						
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				
				break;
			}
			
			case 1:	// Assign to ringtone
			{
				// Each sound entry is handled only while its menu flag is on. Without write
				// settings access, the request first goes through the system settings screen, with
				// its code of 1, 2 or 3 kept in pendingRequestCode.
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(1, track);
					}
					else
					{
						requestWriteSettingsThenSet(1, track);
					}
				}

				break;
			}

			case 2:	// Assign to notification sound
			{
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(2, track);
					}
					else
					{
						requestWriteSettingsThenSet(2, track);
					}
				}

				break;
			}

			case 3:	// Assign to alarm sound
			{
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(3, track);
					}
					else
					{
						requestWriteSettingsThenSet(3, track);
					}
				}

				break;
			}

			case 4:	// Share current item
			{
				if (shareMenuEnabled)
				{
					// shareString stays empty and shareIntent stays null on the error paths, so
					// only a found item launches the share sheet.
					String shareString = "";
					Intent shareIntent = null;
					
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getTrack(track);
						
						if (audioItem != null)
						{
							// buildNowPlayingText gives an empty string when the item has neither
							// a title nor a URL; the activity name is then used instead.
							shareString = buildNowPlayingText(audioItem);
							
							if (shareString.length() == 0)
							{
								String activityName = ActivityNames.getActivityName(this, activityIndex);
								shareString = getString(R.string.listening_to, activityName);
							}
							
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
						// Returns at once; the error paths fall through to break and the final
						// true.
						return true;
					}
				}
				
				break;
			}
			
			case 11:	// Download and play
			{
				// Download and play builds a player intent, wraps it in a PendingIntent and hands
				// that to the cache download request as its autoplay intent.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getTrack(track);
					
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
					{
						// intentId and the manager intent's code each come from IdGenerator, so
						// the two pending intents here use separate request codes.
						int intentId = IdGenerator.next();
						String title = audioItem.title;
						
						Intent playerIntent = new Intent("com.syvivel.djdemikoe.audio.action.PLAY", null, this, AudioService.class);
						playerIntent.putExtra("com.syvivel.djdemikoe.extra.TRACK_INDEX", track);
						playerIntent.putExtra("com.syvivel.djdemikoe.extra.PLAYER_TYPE", 0);
						
						if (playlist != null)
							playerIntent.putExtra("com.syvivel.djdemikoe.extra.PLAYLIST_ID", playlist.id);
						
						// Besides the track index, the play intent carries the playlist id, the
						// manager's action prefix, the title when it is not empty, and a pending
						// intent built from the manager's createLoadIntent for the playlist file.
						playerIntent.putExtra("com.syvivel.djdemikoe.extra.PLAYLIST_MANAGER_PREFIX", Audio539895_PlaylistManager.getActionPrefix());
						
						if (title != null && !title.isEmpty())
							playerIntent.putExtra("com.syvivel.djdemikoe.extra.TITLE", title);
						
						Intent managerIntent = Audio539895_PlaylistManager.createLoadIntent(this, AUDIO_PLAYLIST_FILENAME);
						PendingIntent managerLoadIntent = PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0);
						playerIntent.putExtra("com.syvivel.djdemikoe.extra.PLAYLIST_LOAD_INTENT", managerLoadIntent);
						PendingIntent playerStartIntent = PendingIntent.getService(this, intentId, playerIntent, 0);
						
						if (playerStartIntent != null)
						{
							// With the cache service bound, the download is requested directly.
							// Otherwise a DOWNLOAD intent starts the cache service with the URL,
							// the autoplay flag and the pending play intent.
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.url, false, true, playerStartIntent);
							}
							else
							{
								Intent cacheIntent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.example.player.extra.FROM_URI", audioItem.url);
								cacheIntent.putExtra("com.example.player.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", playerStartIntent);
								startService(cacheIntent);
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							// The error is reported and the selection counts as handled, without
							// the analytics calls.
							return true;
						}
					}
					else
					{
						// A null, non-cacheable or live item leaves without downloading and skips
						// the analytics calls.
						break;
					}
				}
				else
				{
					break;
				}
				
				getEventName();
				getActivityTitleForAnalytics();
				
				break;
			}
			
			case 12:	// Queue a download
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getTrack(track);
					
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
					{
						// A queued download carries no autoplay intent; the unbound route sets
						// AUTOPLAY to false.
						if (audioCacheService != null)
						{
							audioCacheService.queueDownload(audioItem.url);
							return true;
						}
						
						Intent cacheIntent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.example.player.extra.FROM_URI", audioItem.url);
						cacheIntent.putExtra("com.example.player.extra.AUTOPLAY", false);
						startService(cacheIntent);
						return true;
					}
				}
				
				break;
			}
			
			case 19:	// Delete the cached file
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getTrack(track);
					
					if (audioItem != null)
					{
						// Deletion works by URL on both routes, either directly or through a
						// DELETE intent to the cache service.
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(audioItem.url);
							return true;
						}
						
						Intent cacheIntent = new Intent("com.example.player.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.example.player.extra.FROM_URI", audioItem.url);
						startService(cacheIntent);
						return true;
					}
				}
				
				break;
			}
			
			case 13:	// Cancel a queued or running download
			{
				// Cancelling needs the bound cache service. The state is read again from its cache
				// map, because it may have changed since the menu was built.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getTrack(track);
					
					if (audioItem != null)
					{
						String url = audioItem.url;
						
						if (audioCacheService.cacheMap != null && url != null && url.length() > 0)
						{
							CacheItem.CacheState cacheState = audioCacheService.cacheMap.getState(url);
							
							if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING)
							{
								// The cancel request goes to FileDownloader, started from the
								// cache service's context, with the URL, the current time and the
								// cache file in use.
								Intent cancelIntent = new Intent("com.example.player.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.example.player.extra.FROM_URI", url);
								cancelIntent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
								cancelIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFile);
								audioCacheService.startService(cancelIntent);
								return true;
							}
						}
					}
				}
				
				break;
			}
			
			default:
			{
				// Unknown group codes go to the base class.
				return super.onContextItemSelected(item);
			}
		}
		
		// Handled groups return true even when their preconditions failed and nothing was done.
		return true;
	}

	/**
	 * Create the option menu items for the activity
	 * 
	 * @param menu
	 * 
	 * @return True for the menu to be shown
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.syvivel.djdemikoe.R.menu.audio_list_options_menu, menu);
		//
		// Update the share button, if configured
		//
		if (shareInToolbar)
		{
			// With shareInToolbar, the share item is pinned to the toolbar with its icon;
			// otherwise it is removed from the menu.
			MenuItem shareItem = menu.findItem(com.syvivel.djdemikoe.R.id.share);
			
			if (shareItem != null)
			{
				// Make sure the icon is visible
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(com.syvivel.djdemikoe.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(com.syvivel.djdemikoe.R.id.share);
		}
		//
		// Update the refresh button
		//
		if (refreshActionNeeded)
		{
			// The refresh item is kept in refreshMenuItem so startRefreshSpin can expand it; a
			// spin requested before the menu existed starts now.
			refreshMenuItem = menu.findItem(com.syvivel.djdemikoe.R.id.refresh); // Get reference to refresh menu item
			
			if (refreshSpinning)
				startRefreshSpin();
		}
		else
		{
			// Clearing the reference makes later spin requests only set refreshSpinning.
			refreshMenuItem = null;
			menu.removeItem(com.syvivel.djdemikoe.R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * 
	 * @param id
	 * 
	 * @return The dialog requested
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// These are managed dialogs: each id is created here once, until removeDialog discards it,
		// and onPrepareDialog fills it every time it is shown.
		switch (id)
		{
			case TRACK_INFO_DIALOG:		// Track info dialog id
			{
				LayoutInflater factory = LayoutInflater.from(this);
				// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's fields and scroll view.
				trackInfoView = factory.inflate(com.syvivel.djdemikoe.R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Clearing the flag on OK or cancel means a closed dialog is not recorded
						// as showing when state is saved, and onPrepareDialog stops filling it.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
			}
			
			case METADATA_WAIT_DIALOG:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the wait stops the running task, drops the pending item and
						// removes the dialog, so the next request builds a fresh one.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackInfoItem = null;
							removeDialog(METADATA_WAIT_DIALOG);
						}
					}
				});
				
				return progressDialog;
			}
			
			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// A running metadata task is cancelled, with interruption allowed, and the references to
		// it, its item and the service are cleared.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		
		pendingTrackInfoItem = null;
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position, playback state and current track are stored on every pause, so
		// refreshPlaylistAdapter can scroll back to the saved position later.
		savePlaybackState();
		retainingInstance = false;
	}
	
	/**
	 * 
	 * @param id
	 * @param dialog
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// For TRACK_INFO_DIALOG, each section's heading, line and text views are shown with its
		// value, or hidden together when the value is null or empty.
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case TRACK_INFO_DIALOG:		// Track info dialog id
			{
				// Nothing is filled unless the dialog is flagged as showing and its view exists.
				if (!showingTrackInfo || trackInfoView == null)
					return;
				//
				// Set fields on track info dialog
				//
				TextView titleTextView = trackInfoView.findViewById(com.syvivel.djdemikoe.R.id.title_text);
				
				if (titleTextView != null)
				{
					// An empty title shows the no-title string instead.
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title); 
					titleTextView.setText(title);
				}
				
				View artistHeading = trackInfoView.findViewById(com.syvivel.djdemikoe.R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(com.syvivel.djdemikoe.R.id.artist_line);
				TextView artistTextView = trackInfoView.findViewById(com.syvivel.djdemikoe.R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);

					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);

					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);

					if (artistLine != null)
						artistLine.setVisibility(View.GONE);

					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}
				
				View albumHeading = trackInfoView.findViewById(com.syvivel.djdemikoe.R.id.album_heading);
				View albumLine = trackInfoView.findViewById(com.syvivel.djdemikoe.R.id.album_line);
				TextView albumTextView = trackInfoView.findViewById(com.syvivel.djdemikoe.R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);

					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					
					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);

					if (albumLine != null)
						albumLine.setVisibility(View.GONE);

					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}
				
				View yearHeading = trackInfoView.findViewById(com.syvivel.djdemikoe.R.id.year_heading);
				View yearLine = trackInfoView.findViewById(com.syvivel.djdemikoe.R.id.year_line);
				TextView yearTextView = trackInfoView.findViewById(com.syvivel.djdemikoe.R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);

					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);

					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}
				
				View shoutcastHeading = trackInfoView.findViewById(com.syvivel.djdemikoe.R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(com.syvivel.djdemikoe.R.id.shoutcast_line);
				TextView shoutcastTextView = trackInfoView.findViewById(com.syvivel.djdemikoe.R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);

					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}
				
				View descriptionHeading = trackInfoView.findViewById(com.syvivel.djdemikoe.R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(com.syvivel.djdemikoe.R.id.description_line);
				TextView descriptionTextView = trackInfoView.findViewById(com.syvivel.djdemikoe.R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = trackInfoView.findViewById(com.syvivel.djdemikoe.R.id.scrollview);

						if (scrollView != null)
						{
							// The scroll is posted so it runs after the current pass, once the
							// view holds the new text; it restores trackInfoScrollY, which is 0
							// for a fresh fetch.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
				
				break;
			}
			
			case METADATA_WAIT_DIALOG:
			{
				// The metadata route depends on the item. A live stream uses StreamMetadataTask
				// unless its URL last failed, an asset uses AssetMetadataTask on a file
				// descriptor, and anything else uses FileMetadataTask on the URL.
				final AudioItem audioItem = pendingTrackInfoItem;
				
				if (audioItem == null)
				{
					// With no pending item there is nothing to fetch; removing the dialog is
					// posted to the handler rather than done inside this callback.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							
							@Override
							public void run()
							{
								removeDialog(METADATA_WAIT_DIALOG);
							}
						});
					}
					
					return;
				}
				
				if (audioItem.source.isLive())
				{
					// A stream whose metadata last came back null has its URL in lastBadUrl, so
					// asking again shows empty stream info without making a new request.
					if (isNotLastBadUrl(audioItem.url))
					{
						pendingTrackInfoItem = audioItem;
						StreamMetadataTask.OnMetadataReceivedListener listener = new StreamMetadataTask.OnMetadataReceivedListener()
						{
							
							@Override
							public void onMetadataReceived(StreamInfo metadata)
							{
								// A null result records the URL as bad and still opens the dialog,
								// with empty stream info.
								if (metadata == null)
								{
									lastBadUrl = audioItem.url;
									showTrackInfo(audioItem, StreamInfo.empty());
									return;
								}
								
								showTrackInfo(audioItem, metadata);
							}
						};
						
						StreamMetadataTask task = new StreamMetadataTask(listener);
						// Kept in metadataTask so that cancelling the wait dialog, or destroying
						// the activity, can cancel the task.
						metadataTask = task;
						task.execute(new String[] {audioItem.url});
						return;
					}
					
					showTrackInfo(audioItem, StreamInfo.empty());
					return;
				}
				
				pendingTrackInfoItem = audioItem;
				MetadataTask.OnMetadataResultListener listener = new MetadataTask.OnMetadataResultListener()
				{
					
					@Override
					public void onMetdataSuccess(String[] metadata, Object... extras)
					{
						// Success clears the pending item at once; the dialog work is posted to
						// the handler.
						pendingTrackInfoItem = null;
						String description = "";
						
						// Lines are joined with the line separator, and null lines count as empty.
						// Example: "A", null, "B" gives "A", then "A" plus a separator, then "A",
						// two separators and "B".
						if (metadata != null)
						{
							for (String line : metadata)
							{
								if (description.length() > 0)
									description += System.getProperty("line.separator");
								
								description += line != null ? line : "";
							}
						}
						
						if (handler != null)
						{
							final String finalDescription = description;

							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(METADATA_WAIT_DIALOG);
									// Only the title and description are filled; the other fields
									// are blanked so the dialog hides their sections.
									trackInfoTitle = audioItem.title;
									trackInfoShoutcast = "";
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									trackInfoDescription = finalDescription;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}
					}
					
					@Override
					public void onMetdataError()
					{
						// On error the wait dialog is removed and no info dialog opens.
						pendingTrackInfoItem = null;
						
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(METADATA_WAIT_DIALOG);
								}
							});
						}
					}
				};
				
				if (audioItem.isAsset())
				{
					AssetMetadataTask task = new AssetMetadataTask(listener);
					metadataTask = task;
					
					try
					{
						String assetPath = audioItem.url;
						// A non-empty audio folder is put in front of the asset path. Example:
						// folder "audio" and URL "a.mp3" give "audio/a.mp3".
						String folder = playlist.audioFolder;
						
						if (folder != null && !"".equals(folder))
							assetPath = folder + "/" + assetPath;
						
						// openFd throws IOException for an asset it cannot open; the catch drops
						// the task and the pending item and removes the wait dialog.
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
					} catch (IOException e)
					{
						e.printStackTrace();
						metadataTask = null;
						pendingTrackInfoItem = null;
						
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								
								@Override
								public void run()
								{
									removeDialog(METADATA_WAIT_DIALOG);
								}
							});
						}
					}
					
					// Assets stop here; other items that are not streams fall through to the file
					// task below.
					return;
				}
				
				FileMetadataTask task = new FileMetadataTask(listener);
				metadataTask = task;
				task.execute(new String[] {audioItem.url});
				
				break;
			}
		}
	}

	/**
	 * 
	 * @param menu
	 * 
	 * @return The result from super.onPrepareOptionsMenu(menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The checked entry of each submenu is set from the mode stored in preferences every time
		// the menu is prepared.
		MenuItem shuffleMode = menu.findItem(com.syvivel.djdemikoe.R.id.shuffle_mode);
		
		if (shuffleMode != null)
		{
			SubMenu submenu = shuffleMode.getSubMenu();

			if (submenu != null)
			{
				Playlist.ShuffleMode currMode = getShuffleMode();
				int menuItemId = currMode == Playlist.ShuffleMode.SEQUENTIAL ? com.syvivel.djdemikoe.R.id.shuffle_mode_off : com.syvivel.djdemikoe.R.id.shuffle_mode_on;
				MenuItem menuItem = submenu.findItem(menuItemId);
				
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		
		MenuItem repeatMode = menu.findItem(com.syvivel.djdemikoe.R.id.repeat_mode);
		
		if (repeatMode != null)
		{
			SubMenu submenu = repeatMode.getSubMenu();

			if (submenu != null)
			{
				Playlist.RepeatMode currMode = getRepeatMode();
				// The off entry covers OFF and any other mode.
				int menuItemId = com.syvivel.djdemikoe.R.id.repeat_mode_off;

				switch (currMode)
				{
					case ONE_TRACK:
					{
						menuItemId = com.syvivel.djdemikoe.R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS:
					{
						menuItemId = com.syvivel.djdemikoe.R.id.repeat_mode_all;
						break;
					}
					
					default:
					{
						break;
					}
				}
				
				MenuItem menuItem = submenu.findItem(menuItemId);
				
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * 
	 * @param item
	 * 
	 * @return True if the event is handled, false otherwise
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// dispatched starts true. The shuffle entries and unknown ids set it to false, so the
		// final return also passes them to the base class.
		boolean dispatched = true;

		switch (item.getItemId())
		{
			case com.syvivel.djdemikoe.R.id.refresh:
			{
				// The scroll position and playback state are saved before the playlist is rebuilt
				// from the resources.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				
				break;
			}
			
			case com.syvivel.djdemikoe.R.id.goto_current_track:
			{
				// This entry only shows a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				
				break;
			}
			
			case com.syvivel.djdemikoe.R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				dispatched = false;
				break;
			}
			
			case com.syvivel.djdemikoe.R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				dispatched = false;
				break;
			}
			
			case com.syvivel.djdemikoe.R.id.repeat_mode_off:
			{
				// The repeat entries need a playlist and go to the base class without one; the
				// shuffle entries are applied either way.
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					dispatched = false;
				
				break;
			}
			
			case com.syvivel.djdemikoe.R.id.repeat_mode_single:
			{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					dispatched = false;
				
				break;
			}
			
			case com.syvivel.djdemikoe.R.id.repeat_mode_all:
			{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					dispatched = false;
				
				break;
			}
			
			case com.syvivel.djdemikoe.R.id.stop:
			{
				// Stop is sent whenever the service is bound, whichever playlist it holds.
				if (audioService != null)
				{
					Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playerIntent);
				}
				
				break;
			}
			
			case com.syvivel.djdemikoe.R.id.share:
			{
				String nowPlayingText = "";
				/*
				 * If the audio service has a track, share that track instead of the playlist track
				 */
				if (audioService != null && audioService.hasTrack())
				{
					// A title equal to the no-track string is skipped. The current item's URL,
					// when present, is added after a space. Example: title "Song" and URL "u" give
					// the listening_to text for "Song", a space and "u".
					String title = audioService.getTrackTitle();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						nowPlayingText = getString(R.string.listening_to, title);
					
					AudioItem audioItem = audioService.getCurrentItem();
					
					if (audioItem != null && audioItem.hasUrl())
					{
						if (nowPlayingText.length() > 0)
							nowPlayingText += " ";

						nowPlayingText += audioItem.url;
					}
				}
				else if (playlist != null)
				{
					// Without a service track, the playlist's current track is used if an index is
					// set.
					if (playlist.getCurrentIndex() != -1)
					{
						AudioItem audioItem = playlist.getCurrentTrack();
						nowPlayingText = buildNowPlayingText(audioItem);
					}
				}
				//
				// If no text was generated, use the activity name
				//
				if (nowPlayingText.length() == 0)
				{
					// When no text was built, the activity name fills the listening_to text.
					String activityName = ActivityNames.getActivityName(this, activityIndex);
					nowPlayingText = getString(R.string.listening_to, activityName);
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				
				break;
			}
			
			default:
			{
				dispatched = false;
				
				break;
			}
		}

		return dispatched || super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only an expandable playlist is checked again. An EXPANDED status from the manager starts
		// a new expansion, SAVED starts a load with the default max age, and any other status does
		// nothing.
		if (playlistExpandable)
		{
			AdManager.onRestart();
			PlaylistStatus status = Audio539895_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			
			if (status == PlaylistStatus.SAVED)
				loadPlaylistService(DEFAULT_MAX_AGE);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		
		// serviceBindPending stops a second bind while the first is still waiting for its
		// callback.
		if (!serviceBound && !serviceBindPending)
		{
			serviceBindPending = true;
			Intent intent = new Intent("com.syvivel.djdemikoe.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.syvivel.djdemikoe.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The download cache is started, so a download goes on after the screen stops, and bound as
		// the player is
		if (!cacheBound)
		{
			startService(new Intent("com.example.player.AudioCache.action.START", null, this, AudioCacheService.class));
			// cacheBound takes the result of bindService, so a bind that fails leaves it false and
			// onStop skips unbinding.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null)
		{
			// The receivers go through LocalBroadcastManager, so they only hear broadcasts sent
			// inside this app; each is registered once here and cleared in onStop.
			IntentFilter filter = new IntentFilter("com.syvivel.djdemikoe.broadcast.STATE_CHANGED");
			filter.addAction("com.syvivel.djdemikoe.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.syvivel.djdemikoe.broadcast.POSITION_CHANGED");
			filter.addAction("com.syvivel.djdemikoe.broadcast.TRACK_CHANGED");
			filter.addAction("com.syvivel.djdemikoe.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.syvivel.djdemikoe.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.syvivel.djdemikoe.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		
		if (playlistManagerReceiver == null)
		{
			// The manager actions that PlaylistManagerReceiver answers: loaded, not loaded, saved,
			// expanded and error.
			IntentFilter filter = new IntentFilter("com.syvivel.djdemikoe.Audio539895.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.syvivel.djdemikoe.Audio539895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.syvivel.djdemikoe.Audio539895.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.syvivel.djdemikoe.Audio539895.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.syvivel.djdemikoe.Audio539895.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		
		// Redraws with whatever service reference is held now; onServiceConnected redraws again
		// once the bind completes.
		refreshPlayerUi();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// An expandable playlist is saved on every stop unless the manager is still loading or
		// expanding it.
		if (playlistExpandable && !Audio539895_PlaylistManager.isLoadingOrExpanding(this))
			savePlaylist();
		
		// The sync task is cancelled because onPostExecute redraws the list; a new one starts at
		// the next cache connection.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// bindService registers the connection at once, so a bind that is still pending also needs
		// unbindService.
		if (serviceBound || serviceBindPending)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// The title view and seek bar are looked up again after a restart; clearing trackTitleView
		// also makes refreshPlayerUi reset the title.
		trackTitleView = null;
		seekBar = null;
		// Collapses the refresh item and drops any pending spin request.
		stopRefreshSpin();
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.attachBanner(this, findViewById(com.syvivel.djdemikoe.R.id.contentAdLayout));
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Selects a track and asks the audio service to play it
	 */
	private void playTrack(int index)
	{
		// The current index moves even when nothing is played afterwards.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		// The item is read from the adapter's playlist. With no adapter, no adapter playlist or a
		// null item, nothing is sent to the service.
		AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getTrack(index) : null) : null;

		if (item == null || audioService == null)
			return;

		//
		// Send event to the audio service
		//
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		// Autostart is turned off and startIndex reset before the play intent carries the chosen
		// index.
		audioService.setAutoStart(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.syvivel.djdemikoe.extra.TRACK_INDEX", index);
		startService(intent);
		trackTitleView = null;	// Force ui to refresh totals in case player was reset
		
		// If the service is not bound yet, the same play intent is used to bind;
		// onServiceConnected then refreshes the UI.
		if (!serviceBound)
		{
			serviceBindPending = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			
			return;
		}
		
		refreshPlayerUi();
	}
	
	/**
	 * 
	 * @param totalTime
	 */
	private void setTotalTime(String totalTime)
	{
		// The view is looked up on first use and cached; setCurrentTime does the same for the
		// current time label.
		if (totalTimeView == null)
			totalTimeView = findViewById(com.syvivel.djdemikoe.R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}
	
	/**
	 * 
	 * @param currentTime
	 */
	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
			currentTimeView = findViewById(com.syvivel.djdemikoe.R.id.time_current);
		
		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	/**
	 * 
	 * @param soundType
	 * 
	 * @return The string sound type name associated with the specified constant
	 */
	private String getSoundTypeName(int soundType)
	{
		// Maps a RingtoneManager type to its display name for toasts; any other value throws
		// IllegalArgumentException.
		int id = 0;

		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				id = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				id = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				id = R.string.alarm_sound;
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}

		return getString(id);
	}

	/**
	 * Remembers the status text and shows it in the track title field
	 * 
	 * @param trackText
	 */
	private void setTrackTitle(String trackText)
	{
		// statusText is kept even when the view is missing, so onSaveInstanceState and the later
		// checks against the no-track string still see it.
		statusText = trackText;
		
		if (trackTitleView == null)
			trackTitleView = findViewById(com.syvivel.djdemikoe.R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(trackText);
	}
	
	/**
	 * Fills the track info fields from the item and the stream info
	 * 
	 * @param item
	 * @param info
	 */
	private void setTrackInfo(AudioItem item, StreamInfo info)
	{
		String shoutcast;
		
		// Stream info is used only when it is not the shared empty instance, compared by identity.
		// Example: title "Radio" and stream name "Live" give "Radio", two line separators, then
		// "Live"; an empty name leaves just "Radio".
		if (info != null && info != StreamInfo.empty())
		{
			String newline = System.getProperty("line.separator");
			trackInfoTitle = info.getName().length() > 0 ? item.title + newline + newline + info.getName() : item.title;
			// A non-zero online value picks the online status. The status, the two listener lines
			// and the bitrate then make five lines of stream status text.
			String status = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			String listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
			String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
			String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
			String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
			shoutcast = status + newline + listeners + newline + peakListeners + newline + maxListeners + newline + bitrate;
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are blanked so their dialog sections are hidden; the description
		// comes from the playlist item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * 
	 * @param item
	 * @param info
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// The task references are cleared at once. The dialog swap runs through the handler: the
		// wait dialog is removed, the fields are filled, the scroll is reset and the info dialog
		// is shown.
		metadataTask = null;
		pendingTrackInfoItem = null;
		
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				
				@Override
				public void run()
				{
					removeDialog(METADATA_WAIT_DIALOG);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNotLastBadUrl(item.url);
				}
			});
		}
	}
	
	static void showTrackInfo(Audio539895 activity, AudioItem item, StreamInfo info)
	{
		// Static entry that forwards to the private instance method, for callers that hold an
		// activity reference.
		activity.showTrackInfo(item, info);
	}
	
	static void clearTrackInfo(Audio539895 activity)
	{
		// Clears every track info string to empty and the scroll offset to 0.
		activity.trackInfoTitle = activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
		activity.trackInfoShoutcast = activity.trackInfoDescription = "";
		activity.trackInfoScrollY = 0;
	}
	
	/**
	 * The track info views are filled by onPrepareDialog when the dialog is shown
	 */
	static void updateTrackInfoViews(Audio539895 activity)
	{
	}
	
	static void dismissTrackInfoLoading(Audio539895 activity)
	{
		// Only the references are cleared; the task is not cancelled and the wait dialog is left
		// as it is.
		activity.metadataTask = null;
		activity.pendingTrackInfoItem = null;
	}
	
	/**
	 * 
	 * @param text
	 */
	private void showToast(String text)
	{
		// One Toast is reused, so a new message replaces the text of the last one instead of
		// queueing behind it; null or empty text shows nothing.
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * 
	 * @param color
	 */
	private void applyToolbarColors(int color)
	{
		// If no color is specified, get it from the theme
		if (color == -1)
		{
			// With -1, the color comes from the theme named by the toolbar_theme attribute; when
			// that attribute does not resolve (0), activeColor keeps its previous value.
			int activeColorAttr = ThemeUtils.resolveAttr(this, com.syvivel.djdemikoe.R.attr.toolbar_theme);
			
			if (activeColorAttr != 0)
			{
				int activeColorTheme = ThemeUtils.resolveTheme(this, activeColorAttr);
				activeColor = ThemeUtils.themeColor(activeColorTheme);
			}
		}
		else
		{
			activeColor = color;
		}
		// Calculate inactive color from activeColor
		inactiveColor = activeColor;
		// inactiveColor stays equal to activeColor unless the theme resolves, in which case
		// deriveColor computes it from that theme and activeColor.
		int inactiveColorAttr = ThemeUtils.resolveAttr(this, com.syvivel.djdemikoe.R.attr.toolbar_theme);
		
		if (inactiveColorAttr != 0)
		{
			int inactiveColorTheme = ThemeUtils.resolveTheme(this, inactiveColorAttr);
			inactiveColor = ThemeUtils.deriveColor(inactiveColorTheme, activeColor);
		}
		
		// Play, pause, previous, next, the title and both time labels get the active color. The
		// shuffle and repeat indicators get the inactive color, and updateShuffleIcon and
		// updateRepeatIcon recolor them by mode later.
		ImageView playButton = findViewById(com.syvivel.djdemikoe.R.id.play);
		
		if (playButton != null)
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		ImageView pauseButton = findViewById(com.syvivel.djdemikoe.R.id.pause);

		if (pauseButton != null)
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		TextView trackTitle = findViewById(com.syvivel.djdemikoe.R.id.track_title);
		
		if (trackTitle != null)
			trackTitle.setTextColor(activeColor);
		
		TextView currentTime = findViewById(com.syvivel.djdemikoe.R.id.time_current);
		
		if (currentTime != null)
			currentTime.setTextColor(activeColor);
		
		ImageView prevButton = findViewById(com.syvivel.djdemikoe.R.id.prev);

		if (prevButton != null)
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		ImageView nextButton = findViewById(com.syvivel.djdemikoe.R.id.next);
		
		if (nextButton != null)
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		ImageView shuffleIndicator = findViewById(com.syvivel.djdemikoe.R.id.indicator_shuffle);
		
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		
		ImageView repeatIndicator = findViewById(com.syvivel.djdemikoe.R.id.indicator_repeat);
		
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		
		TextView totalTime = findViewById(com.syvivel.djdemikoe.R.id.time_total);
		
		if (totalTime != null)
			totalTime.setTextColor(activeColor);
	}
	
	/**
	 * 
	 * @param requestCode
	 * @param permissions
	 * @param grantResults
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1, 2 and 3 match those that setSoundWithPermission passes to requestPermissions;
		// only the first result is checked because a single permission is requested. The pending
		// pair is cleared afterwards for every code.
		switch (requestCode)
		{
			case 1:	// Ringtone
				
				if (grantResults.length > 0)
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
						setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case 2:	// Notification sound
			
				if (grantResults.length > 0)
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
						setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			
			case 3:	// Alarm sound

				if (grantResults.length > 0)
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
						setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			
			default:
				
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * 
	 * @param index
	 * @param soundType
	 */
	private void setSoundForItem(int index, int soundType/* RingtoneManager.TYPE_*/)
	{
		// The checks run in order, each ending with a toast on failure: external storage is
		// mounted, a playlist exists, the item is found, it is not a live stream, and, for
		// ringtones, phone service is present.
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getTrack(index) : null;
				
				if (item != null)
				{
					boolean isLive = item.source.isLive();
					//
					// Do not allow streams to be set as sounds
					//
					if (isLive)
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}
					//
					// Do not allow ringtones to be set on devices without phone service
					//
					if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					//
					// Set the sound in the background
					//
					Intent intent = new Intent(this, SetRingtoneService.class);
					// SetRingtoneService receives the item, the playlist's audio folder and the
					// sound type; its broadcasts are filtered for SetRingtoneReceiver.
					intent.putExtra("com.syvivel.djdemikoe.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.syvivel.djdemikoe.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
					intent.putExtra("com.syvivel.djdemikoe.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				String errorString = getString(R.string.error_no_playlist);
				Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * 
	 * @param url
	 * 
	 * @return True if the url is set and differs from the last url that failed
	 */
	private boolean isNotLastBadUrl(String url)
	{
		// A null URL counts as bad, so no stream task starts for it.
		return url != null ? !url.equals(lastBadUrl) : false;
	}
	
	/**
	 * 
	 * @param fileName
	 * 
	 * @return True if the cached file exists
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		// A file counts as available only when the cache service is bound, the name is not empty
		// and a file exists at the service's cached path.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachedPath(fileName)).exists();
	}
	
	/**
	 * 
	 * @param item
	 * 
	 * @return The share text for the item
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		// Builds "title (artist, album, year)", leaving out empty parts, adds the URL after a
		// space when hasUrl is true, and wraps the result in listening_to. Example: title "T", no
		// artist, album "B" and year "Y" give "T (B, Y)". Without a title, only the URL is used.
		String nowPlayingText = "";
		
		if (item != null)
		{
			String title = item.title;
			
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasArtist || hasAlbum || hasYear)
				{
					nowPlayingText = title + " (";
					
					if (hasArtist)
					{
						nowPlayingText += artist;
						
						if (hasAlbum)
							nowPlayingText += ", " + album;
						
						if (hasYear)
							nowPlayingText += ", " + year;
					}
					else if (hasAlbum)
					{
						nowPlayingText += album;
						
						if (hasYear)
							nowPlayingText += ", " + year;
					}
					else if (hasYear)
					{
						nowPlayingText += year;
					}
					
					nowPlayingText += ")";
				}
				else
				{
					nowPlayingText = title;
				}
				// Append URL
				if (item.hasUrl())
				{
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					
					nowPlayingText += item.url;
				}
				
			}
			else if (item.url != null && item.url.length() > 0)
			{
				nowPlayingText = item.url;
			}
			
		}
		
		// The text passes through the listening_to format; with no text built the result is empty,
		// so callers fall back to the activity name.
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}
	
	private void requestWriteSettingsThenSet(int sound, int index)
	{
		// The request is stored before the dialog, because onActivityResult needs it when the
		// settings screen returns with code 50.
		pendingRequestCode = sound;
		pendingTrackIndex = index;
		
		String requestExplanation = getString(R.string.write_settings_permission_request);
		
		showPermissionDialog(requestExplanation, new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The write settings screen opens for this app's package, and its result
						// comes back to onActivityResult under code 50.
						intent.setData(Uri.parse("package:com.syvivel.djdemikoe"));
						startActivityForResult(intent, 50);
						break;
					
					case DialogInterface.BUTTON_NEGATIVE:
					// The negative button, and any other choice, drop the pending request.
					default:
						
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
				
			}
		}, new DialogInterface.OnCancelListener()
		{
			
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	/**
	 * 
	 * @param message
	 * @param okListener
	 * @param cancelListener
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons and tells them apart by its which argument; a
		// cancel by back press or outside touch goes to cancelListener.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener);
		AlertDialog dialog = builder.setOnCancelListener(cancelListener).create();
		dialog.show();
	}
	
    private boolean canWriteSettings()
    {
        // Before API 23, write settings access came with the install-time permission, so no
        // runtime check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
        	return Settings.System.canWrite(this);
        }
        
        return true;
    }
    
    /**
     * 
     * @param isPlaying
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
    	// Pause shows only while the track is playing and the service holds this playlist;
    	// otherwise play shows. Example: when the service plays another playlist, this activity
    	// shows play.
    	isPlaying = isPlaying && isPlaylistPlaying();
    	
    	if (playButton == null)
    		playButton = findViewById(com.syvivel.djdemikoe.R.id.play);
    	
    	if (playButton != null)
    	{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
    	
    	if (pauseButton == null)
    		pauseButton = findViewById(com.syvivel.djdemikoe.R.id.pause);
    	
    	if (pauseButton != null)
    	{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
    }
    
    private boolean hasPhoneService()
    {
    	TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	// A missing telephony manager counts as phone service; only PHONE_TYPE_NONE counts as
    	// none.
    	return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Starts the refresh progress now, or when the refresh menu item is ready
     */
    private void startRefreshSpin()
    {
        // When the refresh item exists, its action view is expanded and the request is cleared;
        // otherwise refreshSpinning records the request for onCreateOptionsMenu.
        if (refreshMenuItem != null)
		{
	        android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
	        refreshSpinning = false;
		}
        else
		{
			refreshSpinning = true;
		}
    }
    
    private void stopRefreshSpin()
    {
        if (refreshMenuItem != null)
	        android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        
        refreshSpinning = false;
    }
    
    private void expandPlaylist()
    {
		// The manager receives an empty playlist with the current key, modes and owner through
		// setCurrentPlaylist, then an EXPAND intent naming the four resource arrays and the file
		// to save to. The receiver handles the PLAYLIST_EXPANDED broadcast and the ERROR_EXPANDING
		// status.
		Intent intent = new Intent("com.syvivel.djdemikoe.Audio539895.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio539895_PlaylistManager.class);
		//
		// Hand an empty playlist with the current settings to the playlist manager
		//
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.key = AUDIO_PLAYLIST_ID;
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		Audio539895_PlaylistManager.setCurrentPlaylist(builder.build());
		//
		// Tell the playlist manager to expand the resource items and save them
		//
		intent.putExtra("com.syvivel.djdemikoe.PlaylistManager.extra.FILES_RES_ID", com.syvivel.djdemikoe.R.array.Audio539895_track_files);
		intent.putExtra("com.syvivel.djdemikoe.PlaylistManager.extra.TITLES_RES_ID", com.syvivel.djdemikoe.R.array.Audio539895_track_titles);
		intent.putExtra("com.syvivel.djdemikoe.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.syvivel.djdemikoe.R.array.Audio539895_track_descriptions);
		intent.putExtra("com.syvivel.djdemikoe.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.syvivel.djdemikoe.R.array.Audio539895_track_types);
		intent.putExtra("com.syvivel.djdemikoe.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
		// The expanded playlist is to be saved to AUDIO_PLAYLIST_FILENAME.
		intent.putExtra("com.syvivel.djdemikoe.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		//
		// Show the progress icon
		//
		startRefreshSpin();
    }
    
    private void refreshPlaylistAdapter()
    {
    	if (trackList == null)
    		return;
    	
		// The adapter is created once; later calls only swap its playlist.
		if (trackList.getAdapter() == null)
		{
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
			
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		
		if (preferences != null)
		{
			// Scrolls to the first fully visible position saved by savePlaybackState, or 0 if none
			// was saved.
			int listIndex = preferences.getInt(PREF_LIST_INDEX, 0);
			
			if (trackLayoutManager != null)
				trackLayoutManager.scrollToPosition(listIndex);
		}
		
		if (playlist != null && audioService != null)
		{
			// A pending autoplay runs only when the service is preparing, or is paused while
			// holding another playlist, since && binds tighter than ||. Either way the request is
			// used up here.
			if (autoPlayTrack >= 0)
			{
				boolean foreignPlaylist = !playlist.matches(audioService.getPlaylist());
				
				if (audioService.isPreparing() || audioService.isPaused() && foreignPlaylist)
					playTrack(autoPlayTrack);
				
				autoPlayTrack = -1;
				pendingAutoPlayFirst = false;
			}
			else if (pendingAutoPlayFirst)
			{
				// The same test applies to playing the first track.
				boolean foreignPlaylist = !playlist.matches(audioService.getPlaylist());
				
				if (audioService.isPreparing() || audioService.isPaused() && foreignPlaylist)
					playTrack(0);
				
				pendingAutoPlayFirst = false;
			}
		}
    }
    
	private void loadPlaylistService(long maxAgeMilliseconds)
	{
		// The max age and file name go to the manager, which answers with a broadcast to
		// PlaylistManagerReceiver.
		Intent intent = new Intent("com.syvivel.djdemikoe.Audio539895.PlaylistManager.action.LOAD", null, this, Audio539895_PlaylistManager.class);
		intent.putExtra("com.syvivel.djdemikoe.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
		intent.putExtra("com.syvivel.djdemikoe.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}
	
	private boolean isPlaylistPlaying()
	{
		// True whenever the service's playlist matches this one, whether it is playing, paused or
		// stopped.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()); 
	}
	
	/**
	 * Hands the playlist to the audio service, keeping the current track where possible
	 */
	private void adoptPlaylist(Playlist playlist)
	{
		// Hands the playlist to the service. When the service already holds a different playlist
		// whose tracks still match, the new playlist's current index is moved to the service's
		// current item.
		if (audioService == null || playlist == null)
			return;
		
		Playlist servicePlaylist = audioService.getPlaylist();
		
		if (servicePlaylist != null)
		{
			Playlist.sync();
			// The comparison uses the activity's playlist field, not the argument; both callers
			// set the field to the argument just before.
			Playlist current = this.playlist;
			boolean match = true;
			
			if (current != servicePlaylist)
			{
				if (current != null)
				{
					// Any field that differs, from key and id through both track lists, marks the
					// playlists as not the same.
					if (!ObjectUtils.equals(servicePlaylist.key, current.key) || !ObjectUtils.equals(servicePlaylist.id, current.id)
							|| !ObjectUtils.equals(servicePlaylist.ownerClass, current.ownerClass) || !ObjectUtils.equals(servicePlaylist.audioFolder, current.audioFolder)
							|| !ObjectUtils.equals(servicePlaylist.shuffleMode, current.shuffleMode) || !ObjectUtils.equals(servicePlaylist.loadMode, current.loadMode)
							|| !ObjectUtils.equals(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equals(servicePlaylist.builderSource, current.builderSource)
							|| !ObjectUtils.equals(servicePlaylist.tracks, current.tracks) || !ObjectUtils.equals(servicePlaylist.shuffledTracks, current.shuffledTracks))
						match = false;
				}
				else
				{
					match = false;
				}
			}
			//
			// If the playlists aren't exactly the same but all of their
			// elements still match, try to adjust the current playback
			// element so that playback isn't interrupted
			//
			if (!match)
			{
				// If the service playlist does not match the new one, the method returns without
				// handing the new one over, and the service keeps its own.
				if (!servicePlaylist.matches(playlist))
					return;
				// First try the current index, then the current item, then its url
				int index = servicePlaylist.getCurrentIndex();
				
				findIndex:
				{
					// The service's current index is kept if its track is the item the service is
					// on. Otherwise the new playlist's tracks are searched, first for an equal
					// item, then for a URL equal ignoring case.
					if (index != -1 && AudioItem.matches(servicePlaylist.getTrack(index), audioService.getCurrentItem()))
						break findIndex;
					
					index = -1;
					AudioItem audioItem = audioService.getCurrentItem();
					
					if (audioItem == null)
						break findIndex;
					//
					// First, try matching by item
					//
					if (playlist.tracks != null)
					{
						int count = playlist.tracks.size();
						
						for (int ii = 0; ii < count; ++ii)
						{
							if (audioItem.equals(playlist.tracks.get(ii)))
							{
								index = ii;
								break findIndex;
							}
						}
					}
					//
					// If no item match found, try matching by URL
					//
					String url = audioItem.url;

					if (playlist.tracks != null && url != null)
					{
						int count = playlist.tracks.size();
						
						for (int ii = 0; ii < count; ++ii)
						{
							if (url.equalsIgnoreCase(playlist.tracks.get(ii).url))
							{
								index = ii;
								break findIndex;
							}
						}
					}
				}
				
				// An index of -1 from a failed search leaves the current index unchanged.
				if (playlist.isValidIndex(index))
					playlist.setCurrentIndex(index);
			}
			
			// The playback state is copied so the new playlist reports what the service is doing.
			playlist.playbackState = audioService.getPlaybackState();
		}
		
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
	}
	
	private void refreshPlayerUi()
	{
		// The seek bar is looked up on every call; without it, nothing else is updated.
		seekBar = findViewById(com.syvivel.djdemikoe.R.id.seekbar);
		
		if (seekBar != null)
		{
			// The controls are live only when the service holds this playlist.
			if (audioService != null && isPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					
					// The title is replaced only when no title view is cached, no status is set,
					// or the status is the no-track string, so text set by a broadcast stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getTrackTitle());
					
					// Set current time
					int position = audioService.getPosition();
					String positionString;
					
					// A value of -1 means the position is unknown, and it shows as 0:00; a
					// duration of -1 does the same.
					if (position != -1)
					{
						seekBar.setProgress(position);
						positionString = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						positionString = "0:00";
					}
					
					setCurrentTime(positionString);
					
					// Set total time
					int duration = audioService.getDuration();
					String durationString = duration != -1 ? TimeFormatter.format(duration) : "0:00";
					// After the total time, a playing track posts progressUpdater to run 1000 ms
					// later, and it keeps rescheduling itself.
					setTotalTime(durationString);
					// Restart progress updates
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				// The listener is replaced on each refresh. A drag seeks the service only while it
				// holds this playlist, but the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								// Update service position
								if (isPlaylistPlaying())
								{
									audioService.seekTo(progress);
								}
								
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
						
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Without this playlist in the service, the controls go back to the no-track
				// state, blinking stops and the list redraws to drop any highlight.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			
		}
	}
	
	private void savePlaylist()
	{
		Intent intent = new Intent("com.syvivel.djdemikoe.Audio539895.PlaylistManager.action.SAVE", null, this, Audio539895_PlaylistManager.class);
		intent.putExtra("com.syvivel.djdemikoe.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
		//
		// Tell the playlist manager which playlist to save
		//
		Audio539895_PlaylistManager.setCurrentPlaylist(playlist);
		// The playlist is handed over through the manager's static setter, because the SAVE intent
		// names only the file.
		startService(intent);
	}
	
	private void savePlaybackState()
	{
		if (trackLayoutManager == null)
			return;
		
		// The first fully visible row is stored; NO_POSITION, as with an empty list, becomes 0.
		int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
		
		if (listIndex == RecyclerView.NO_POSITION)
			listIndex = 0;
		
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null)
			{
				editor.putInt(PREF_LIST_INDEX, listIndex);
				
				if (playlist != null)
				{
					editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
					editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
				}
				
				// These values go to the activity's own preferences, unlike the shuffle and repeat
				// modes, which go to getPrefs.
				editor.commit();
			}
		}
	}
	
	private void startBlinking()
	{
		// The blinking flag stops the blink runnable from being posted twice.
		if (blinker != null)
		{
			if (!blinker.blinking)
			{
				blinker.handler.postDelayed(blinker.runnable, blinker.intervalMillis);
				blinker.blinking = true;
			}
		}
	}
	
	private void stopBlinking()
	{
		// Blinking stops only when the current time view is known; the label is made visible again
		// so it does not stay hidden in the middle of a blink.
		if (blinker != null && currentTimeView != null)
		{
			blinker.handler.removeCallbacks(blinker.runnable);
			blinker.blinking = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}
	
	/**
	 * 
	 * @return The shared preferences of the audio activities
	 */
	private SharedPreferences getPrefs()
	{
		// A named preferences file for the shuffle and repeat modes, separate from the
		// per-activity preferences that hold the list position.
		return getSharedPreferences("com.syvivel.djdemikoe.AudioActivity", MODE_PRIVATE);
	}
	
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getPrefs();
		
		// valueOf returns a mode or throws for an unknown name, so the fallbacks to the playlist
		// and the service are reached only when no preferences object is returned.
		if (preferences != null)
			mode = Playlist.RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		
		if (mode == null)
		{
			if (playlist != null)
				return playlist.repeatMode;
			
			if (audioService != null)
				return audioService.getRepeatMode();
			
			mode = Playlist.RepeatMode.OFF;
		}
		
		return mode;
	}
	
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getPrefs();
		
		if (preferences != null)
			mode = Playlist.ShuffleMode.valueOf(preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		
		if (mode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			
			if (audioService != null)
				return audioService.getShuffleMode();
			
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return mode;
	}
	
	/**
	 * 
	 * @param mode
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		// SEQUENTIAL sets the shuffle drawable with the inactive color; SHUFFLE keeps the current
		// drawable with the active color.
		ImageButton shuffleButton = findViewById(com.syvivel.djdemikoe.R.id.indicator_shuffle);
		
		if (shuffleButton != null)
		{
			int shuffleColor;
			
			switch(mode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(com.syvivel.djdemikoe.R.drawable.ic_shuffle_black_24dp));
					shuffleColor = inactiveColor;
					break;
					
				case SHUFFLE:
					shuffleColor = activeColor;
					break;
					
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(com.syvivel.djdemikoe.R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			
			shuffleButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * 
	 * @param mode
	 * @param toastMessage
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		// Save player setting
		if (audioService != null)
			audioService.setRepeatMode(mode);
		// Update current playlist
		if (playlist != null)
			playlist.repeatMode = mode;
		// Update user interface
		updateRepeatIcon(mode);
		//
		// Save preference
		//
		SharedPreferences preferences = getPrefs();
		
		// The mode is written with commit, which returns after the write, so the next
		// getRepeatMode reads the new value.
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	
	/**
	 * 
	 * @param mode
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		// ONE_TRACK swaps in the repeat-one drawable. ALL_TRACKS first sets a colorPrimary filter,
		// which the final setColorFilter with activeColor replaces.
		ImageView repeatIndicator = findViewById(com.syvivel.djdemikoe.R.id.indicator_repeat);
		
		if (repeatIndicator != null)
		{
			int repeatColor;
			
			switch(mode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(com.syvivel.djdemikoe.R.drawable.ic_repeat_black_24dp));
					repeatColor = inactiveColor;
					break;
					
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(com.syvivel.djdemikoe.R.drawable.ic_repeat_one_black_24dp));
					repeatColor = activeColor;
					break;
					
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(com.syvivel.djdemikoe.R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, com.syvivel.djdemikoe.R.attr.colorPrimary));
					repeatColor = activeColor;
					break;
					
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(com.syvivel.djdemikoe.R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			
			repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * 
	 * @param mode
	 * @param toastMessage
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		// Update current playlist
		if (playlist != null)
		{
			// Each choice of SHUFFLE reshuffles the activity's playlist.
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		// The service's playlist may be a separate object, so its mode is set as well.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			/*
			 * If the service's playlist matches the current one,
			 * simply assign the existing order to it; if not,
			 * just shuffle it up
			 */
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean match = true;
				
				// The order is copied only when its size equals the service's track count, or the
				// service has no tracks. Example: 10 shuffled tracks here and 10 in the service
				// copy the order; 10 against 12 make the service shuffle its own list.
				if (playlist == null || playlist.shuffledTracks == null || (servicePlaylist.tracks != null && servicePlaylist.tracks.size() != 0 && playlist.shuffledTracks.size() != servicePlaylist.tracks.size()))
				{
					match = false;
				}
				
				if (match)
					servicePlaylist.shuffledTracks = new ArrayList<>(playlist.shuffledTracks);
				else
					servicePlaylist.shuffle();
			}
		}
		// Update user interface
		updateShuffleIcon(mode);
		//
		// Save preference
		//
		SharedPreferences preferences = getPrefs();
		
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	private static String getEventName()
	{
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	private void setSoundWithPermission(int requestCode, int trackIndex)
	{
		// The pair is stored first, because both permission routes end in
		// onRequestPermissionsResult, which reads pendingTrackIndex.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio539895.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String requestExplanation = getString(R.string.file_save_permission_request);
				
				showPermissionDialog(requestExplanation, new DialogInterface.OnClickListener()
				{
					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								
								ActivityCompat.requestPermissions(Audio539895.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							
							case DialogInterface.BUTTON_NEGATIVE:
								
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							
							default:
								
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
						
					}
				}, new DialogInterface.OnCancelListener()
				{
					
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				
				return;
			}
			
			// Request permission
			ActivityCompat.requestPermissions(Audio539895.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		
		// Already have permission
		switch(requestCode)
		{
			// With the permission already granted, codes 1, 2 and 3 set the ringtone, notification
			// or alarm sound, and the pair is then cleared.
			case 1:
				setSoundForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			
			case 2:
				setSoundForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			
			case 3:
				setSoundForItem(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	// ==Fields========================================================================================================

	static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Dialog ids for showDialog: TRACK_INFO_DIALOG shows the info, and METADATA_WAIT_DIALOG shows
	 * the wait while it is fetched.
	 */
	static final int METADATA_WAIT_DIALOG = 3;
	/**
	 * Instance state keys, read in onCreate and written in onSaveInstanceState.
	 */
	private static final String INSTANCE_SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String INSTANCE_LAST_BAD_7HTML_KEY = "LastBad7Html";
	private static final String INSTANCE_START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
	private static final String INSTANCE_REFRESH_ACTION_NEEDED = "NeedRefreshAction";
	private static final String INSTANCE_TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String INSTANCE_TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String INSTANCE_TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String INSTANCE_TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String INSTANCE_TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String INSTANCE_TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String INSTANCE_TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
	private static final String INSTANCE_GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String INSTANCE_STATUS = "StatusText";
	private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
	/**
	 * The list position, playback state and current track keys go to getPreferences; the repeat
	 * and shuffle mode keys go to getPrefs.
	 */
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String AUDIO_PLAYLIST_FILENAME = "Audio539895_playlist.json";
	/**
	 * Maximum playlist age in milliseconds for manager loads: 86,400,000 ms is 24 hours.
	 */
	private static final long DEFAULT_MAX_AGE = 86400000L;
	/**
	 * Cache file made current in the cache service on each connection.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String AUDIO_PLAYLIST_ID = "Audio539895/playlist_981507_805983_539895";
	/**
	 * Per-activity cache file that AudioCacheLoader is asked to merge into the shared cache and
	 * delete.
	 */
	private static final String AUDIO_PLAYLIST_CACHE_BASEFILENAME = "Audio539895_cache.dat";

	private static boolean enabled = true;
	private static AndromoActivity.CompatHelper compatHelper = new AndromoActivity.CompatHelper();
	
	/**
	 * Swatch color from onToolbarSwatchReady, used as the control bar background.
	 */
	private int toolbarColor;
	/**
	 * Text last shown as the track title; saved across recreation.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Track info dialog contents, filled before the dialog shows and saved across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched; null when no fetch is pending.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata task, kept so it can be cancelled.
	 */
	MetadataTask metadataTask;
	/**
	 * URL of the last stream whose metadata came back null; volatile, so a write from a listener
	 * is seen across threads.
	 */
	volatile String lastBadUrl;
	/**
	 * Whether the playlist goes through the manager; set in onCreate and saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be played once the playlist and the service are ready.
	 */
	private boolean pendingAutoPlayFirst;
	private boolean retainingInstance;
	protected RecyclerView trackList;
	protected LinearLayoutManager trackLayoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * True when a spin was requested before the refresh item existed.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the refresh menu item is kept in the options menu.
	 */
	private boolean refreshActionNeeded;
	/**
	 * True while the track info dialog is open.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist shown; it may be replaced by the service's matching playlist or by one from the
	 * manager.
	 */
	private Playlist playlist;
	private CacheCleaner cacheCleaner;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Position of this class in the parent class array, or -1.
	 */
	int activityIndex = -1;
	/**
	 * Sound request code (1, 2 or 3) and track index waiting on a permission; -1 when there is
	 * none.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Colors used until applyToolbarColors resolves them.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBound is set in the connection callback; serviceBindPending covers the time between
	 * bindService and that callback.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	/**
	 * Menu switches, each gating its context or toolbar entry.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareInToolbar = true;
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that constructs the activity, so runnables posted to it run there and
	 * may touch views.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index to play automatically, taken from the launch intent; -1 for none.
	 */
	private int autoPlayTrack = -1;
	
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The service comes from the binder's service holder, and the UI is refreshed with it
			// at once.
			audioService = (AudioService)((ServiceBinder)binder).service.get();
			serviceBound = true;
			refreshPlayerUi();
			
			// A paused track from this playlist makes its current time label blink.
			if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				startBlinking();
			
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// A non-empty service playlist that matches this one becomes the activity's and
				// the adapter's playlist, so all three share the service's current index;
				// otherwise this playlist is given to the service.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
						
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				
				// A launch autoplay request takes priority over playing the first track, and each
				// request is cleared once used.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlayFirst = false;
				}
				else if (pendingAutoPlayFirst)
				{
					playTrack(0);
					pendingAutoPlayFirst = false;
				}
			}
			
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps the last reference.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
			cacheBound = true;
			//
			// Switch the cache service to this activity's cache file
			//
			// If the service already uses another cache file, that cache is saved before this
			// activity's file becomes the current one.
			if (CACHE_FILENAME.length() > 0)
			{
				if (audioCacheService.cacheMap != null)
				{
					// Example: if the service uses another cache file, that cache is saved and
					// CACHE_FILENAME becomes current with false. With no current file, it becomes
					// current with true. With no cache map at all, it is set with false.
					if (!CACHE_FILENAME.equals(audioCacheService.currentFile))
					{
						if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0)
						{
							audioCacheService.setCurrentFile(CACHE_FILENAME, true);
						}
						else
						{
							audioCacheService.saveCache(audioCacheService.currentFile);
							audioCacheService.setCurrentFile(CACHE_FILENAME, false);
						}
					}
				}
				else
				{
					audioCacheService.setCurrentFile(CACHE_FILENAME, false);
				}
			}
			//
			// Merge the old per-activity cache file into the shared one
			//
			// The per-activity cache file is merged into the shared cache and deleted only when it
			// is not already merged or missing (wasNotFound) and not the active cache.
			if (AUDIO_PLAYLIST_CACHE_BASEFILENAME.length() > 0 && !AudioCacheService.wasNotFound(audioCacheService, AUDIO_PLAYLIST_CACHE_BASEFILENAME)
					&& !AUDIO_PLAYLIST_CACHE_BASEFILENAME.equals(audioCacheService.currentFile))
			{
				Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
				intent.putExtra("com.example.player.extra.FILENAME", AUDIO_PLAYLIST_CACHE_BASEFILENAME);
				intent.putExtra("com.example.player.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(intent);
			}
			
			// Bring the playlist's cache states in line with the cached files and the player
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio539895.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheCleaner = null;
		}
	};
	
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each run flips the current time label between visible and invisible, and
			// blinkVisible says which comes next. Example: false hides the label and sets the flag
			// to true.
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Reads the position, updates the bar and the label, and posts itself again after 1000
			// ms only while playing, so it stops by itself once playback pauses or stops.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						// A -1 position is passed to the bar unchanged, which clamps it to its
						// minimum, while the label shows 0:00.
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					
					if (audioService.isPlaying())
						seekBar.postDelayed(Audio539895.this.progressUpdater, 1000L);
				}
			}
		}
	};
	
	// ==Inner classes=================================================================================================
	
	/**
	 * Brings the cache states of the playlist items in line with the cached files and the player
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Activity whose playlist and services are read; it must be set before execute.
		 */
		Audio539895 owner;
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			// The list redraws only when an item changed and the task was not cancelled.
			Boolean itemsChanged = (Boolean)result;
			
			if (!isCancelled() && itemsChanged && owner.trackList != null)
			{
				RecyclerView.Adapter adapter = owner.trackList.getAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Runs on the AsyncTask background thread and checks isCancelled before each item, so
			// onStop can end the walk early.
			boolean itemsChanged = false;
			
			if (owner.playlist != null && owner.audioCacheService != null)
			{
				int count;
				String state = Environment.getExternalStorageState();
				boolean hasStorage = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				boolean allowAutodownload = DownloadPolicy.isAutoDownloadAllowed();
				
				if (owner.audioService != null)
				{
					boolean isCurrentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
					// With another playlist in the service, no item counts as current.
					AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					count = owner.playlist.size();
					// Go through the items in this playlist
					for (int index = 0; index < count && !isCancelled(); ++index)
					{
						AudioItem item = owner.playlist.getTrack(index);
						
						if (item != null)
						{
							String url = item.url;
							// An item is current when its URL, after normalizing, equals the
							// service item's URL ignoring case.
							boolean isCurrentItem = currentItem != null && item.url != null && currentItem.url != null ? AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url)) : false;
							
							if (owner.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
								
								// A kept item loses that status when storage is missing or its
								// file is gone. A downloaded item becomes kept if its file exists,
								// and is reset to NONE if it does not.
								if (cacheItem.kept)
								{
									//
									// Remove the kept status of an item whose file is gone
									//
									if (!(hasStorage && owner.isCachedFileAvailable(cacheItem.fileName)))
									{
										owner.audioCacheService.setItemKeep(url, false);
										itemsChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									//
									// If the file exists, move from cached to kept status;
									// if not, clear its status
									//
									if (hasStorage && owner.isCachedFileAvailable(cacheItem.fileName))
										owner.audioCacheService.setItemKeep(url, true);
									else
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									
									itemsChanged = true;
								}
								
								// If auto-download is allowed, a queued item that is cacheable and
								// not live is queued again. A playing or streaming state left on
								// an item that is not current is set to STOPPED.
								CacheItem.CacheState cacheState = cacheItem.state;
								
								if (allowAutodownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									//
									// Queue the item again so that it keeps downloading
									//
									if (item.isCacheable() && !item.source.isLive())
										owner.audioCacheService.queueDownload(item.url);
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem))
								{
									//
									// An item left in a playing or streaming state that isn't
									// the current track is reset to stopped
									//
									owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									itemsChanged = true;
								}
							}
							
							// The current item gets STREAMING or PLAYING while the service plays,
							// and PAUSED while it is paused; other service states leave it
							// unchanged.
							if (isCurrentPlaylist && isCurrentItem)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									else
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									
									itemsChanged = true;
								}
								else if (owner.audioService.isPaused())
								{
									owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									itemsChanged = true;
								}
							}
						}
					}
				}
				else
				{
					//
					// Without a player only the kept and downloaded states need checking
					//
					count = owner.playlist.size();
					
					for (int index = 0; index < count && !isCancelled(); ++index)
					{
						AudioItem item = owner.playlist.getTrack(index);
						
						if (item != null)
						{
							String url = item.url;
							
							if (owner.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
								
								// Items whose state needs no change skip the change flag by
								// continuing.
								if (cacheItem.kept)
								{
									if (hasStorage && owner.isCachedFileAvailable(cacheItem.fileName))
										continue;
									
									owner.audioCacheService.setItemKeep(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									
									if (hasStorage && owner.isCachedFileAvailable(cacheItem.fileName))
										owner.audioCacheService.setItemKeep(url, true);
									else
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								
								itemsChanged = true;
							}
						}
					}
				}
			}
			
			return itemsChanged;
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			//
			// Do nothing unless this activity's playlist is playing
			//
			if (!isPlaylistPlaying())
				return;
			//
			// Handle broadcasts
			//
			if ("com.syvivel.djdemikoe.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.syvivel.djdemikoe.extra.STATE");
				intent.getIntExtra("com.syvivel.djdemikoe.extra.PLAYER_TYPE", 0);
				// The state string is mapped by name to a PlaybackState.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				
				switch (playbackState)
				{
					case Preparing:
					{
						// Preparing shows the new title and the pause button before playback
						// starts, with the progress at 0.
						if (audioService != null)
							setTrackTitle(audioService.getTrackTitle());
						
						updatePlayPauseButtons(true);
						stopBlinking();
						
						if (seekBar != null)
							seekBar.setProgress(0);
						
						setCurrentTime("0:00");
						
						break;
					}
					
					case Stopped:	// Reset seekbar, blink and update button visibility
					{
						if (seekBar == null)
							seekBar = findViewById(com.syvivel.djdemikoe.R.id.seekbar);
						
						if (seekBar != null)
							seekBar.setProgress(0);
						
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						
						// Stopped blanks the title unless it already shows the no-track string.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						
						break;
					}
					
					case Playing:
					{
						// Playing does a full refresh, which also restarts progressUpdater.
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						
						break;
					}
					
					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinking();
						
						break;
					}
					
					default:
					{
						break;
					}
				}
				
				// The list redraws after every state change so the row states follow the player.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.syvivel.djdemikoe.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position is 0 when the extra is missing.
					int position = intent.getIntExtra("com.syvivel.djdemikoe.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.syvivel.djdemikoe.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.syvivel.djdemikoe.extra.NOW_PLAYING_TEXT");
				
				// Empty text shows the no-track string. Otherwise, while the service is stopped
				// and a real status is shown, the title is blanked.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					nowPlayingText = "";
				
				setTrackTitle(nowPlayingText);
			}
			else if ("com.syvivel.djdemikoe.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.syvivel.djdemikoe.broadcast.ERROR".equals(action))
			{
				String errorText = intent.getStringExtra("com.syvivel.djdemikoe.extra.ERROR_MESSAGE");
				
				// Error text from the service replaces the title.
				if (errorText != null)
					setTrackTitle(errorText);
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!"com.syvivel.djdemikoe.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.syvivel.djdemikoe.SetRingtoneService.ERROR".equals(action);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Playlist newPlaylist;
			String action = intent.getAction();

			if ("com.syvivel.djdemikoe.Audio539895.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// syncPlayers is computed against the old playlist before it is replaced: it is
				// true when the service has no playlist, or has one matching the old list.
				boolean syncPlayers = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode loadRepeatMode = getRepeatMode();
				Playlist.ShuffleMode loadShuffleMode = getShuffleMode();
				newPlaylist = Audio539895_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					// The modes from preferences override those stored with the loaded playlist.
					playlist.repeatMode = loadRepeatMode;
					playlist.shuffleMode = loadShuffleMode;
					adoptPlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					// Saved again so the file holds the preference modes.
					savePlaylist();
					
					if (syncPlayers)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					refreshPlayerUi();
					
					if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			}
			else if ("com.syvivel.djdemikoe.Audio539895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A failed load falls back to expanding the playlist from the resources.
				expandPlaylist();
			}
			else if ("com.syvivel.djdemikoe.Audio539895.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean syncPlayers = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode loadRepeatMode = getRepeatMode();
				Playlist.ShuffleMode loadShuffleMode = getShuffleMode();
				newPlaylist = Audio539895_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = loadRepeatMode;
					playlist.shuffleMode = loadShuffleMode;
					adoptPlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					
					if (syncPlayers)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				// The spinner stops even when the manager returns no playlist.
				stopRefreshSpin();
			}
			else if ("com.syvivel.djdemikoe.Audio539895.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.syvivel.djdemikoe.Audio539895.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("com.syvivel.djdemikoe.PlaylistManager.extra.STATUS");
				
				if (statusText != null)
				{
					// Only an expansion error stops the spinner; load and save errors are not
					// acted on here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					
					switch(status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
						{
							break;
						}
						
						case ERROR_EXPANDING:
						{
							stopRefreshSpin();
							break;
						}
						
						default:
						{
							break;
						}
					}
				}
			}
		}

	}
}
