/*
 * Fills track rows from the held playlist and passes taps and long presses to two listeners, along
 * with the row's adapter position. Only the row at the playlist's current index gets a state icon.
 * setPlaylist swaps in a new playlist and rebinds every row.
 */
package com.syvivel.djdemikoe;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track of the playlist, the current track marked by the playlist's playback state. A
 * tap plays the track; a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder>
{
	public interface TrackClickListener
	{
		void onTrackClick(int index);
	}

	public interface TrackMenuListener
	{
		void onCreateTrackMenu(ContextMenu menu, int track);
	}

	/**
	 * May be null; the adapter then reports no rows.
	 */
	public Playlist playlist;
	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackMenuListener menuListener;

	public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Every row is rebound, because the old and new playlists can differ in both size and
		// current index.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new TrackHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position)
	{
		// The playlist is non-null here, since getItemCount gives 0 rows without one.
		AudioItem track = playlist.getTrack(position);
		holder.name.setText(track.title);
		holder.description.setText(track.description);

		// Playing and Preparing show the playing icon and Paused shows the paused one; any other
		// state on the current row shows the selected icon.
		if (position != playlist.getCurrentIndex())
			holder.state.setImageDrawable(null);
		else if (playlist.playbackState == AudioService.PlaybackState.Playing || playlist.playbackState == AudioService.PlaybackState.Preparing)
			holder.state.setImageResource(R.drawable.ic_track_playing);
		else if (playlist.playbackState == AudioService.PlaybackState.Paused)
			holder.state.setImageResource(R.drawable.ic_track_paused);
		else
			holder.state.setImageResource(R.drawable.ic_track_selected);
	}

	/**
	 * Non-static so that each holder can reach the adapter's listeners.
	 */
	class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView name;
		final TextView description;
		final ImageView state;

		TrackHolder(View view)
		{
			super(view);
			name = view.findViewById(R.id.track_name);
			description = view.findViewById(R.id.track_description);
			state = view.findViewById(R.id.track_state);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// getAdapterPosition is the holder's current position, so a row that has moved still
			// reports its new index.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			menuListener.onCreateTrackMenu(menu, getAdapterPosition());
		}
	}
}
