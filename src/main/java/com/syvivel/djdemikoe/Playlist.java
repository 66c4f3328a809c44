package com.syvivel.djdemikoe;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen with their order, modes and current index
 */
public class Playlist
{
	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum LoadMode
	{
		AUTOMATIC
	}

	/**
	 * What moves the playlist on: the user, or the end of the current track
	 */
	public enum PlaybackTrigger
	{
		MANUAL, TRACK_END
	}

	public String key;
	public String id;
	public String name;
	public String description;
	public String author;
	public String category;
	public String artwork;
	public String ownerClass;
	/**
	 * Assets of the playlist are read from this folder of the app's assets
	 */
	public String audioFolder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public Builder.BuilderSource builderSource;
	public List<AudioItem> tracks;
	/**
	 * The track indexes in their shuffled order
	 */
	public List<Integer> shuffledTracks;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	private int currentIndex;

	private Playlist()
	{
	}

	/**
	 * Builds the playlist that the file holds
	 */
	public Playlist(PlaylistFile file, Context context)
	{
		JSONObject json = file.json;
		key = json.optString("key", null);
		id = json.optString("id", null);
		name = json.optString("name", null);
		description = json.optString("description", null);
		author = json.optString("author", null);
		category = json.optString("category", null);
		artwork = json.optString("artwork", null);
		ownerClass = json.optString("ownerClass", null);
		audioFolder = json.optString("audioFolder", null);
		shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
		repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
		String source = json.optString("builderSource", null);
		builderSource = source != null ? Builder.BuilderSource.valueOf(source) : null;
		tracks = new ArrayList<>();
		JSONArray items = json.optJSONArray("tracks");

		for (int ii = 0; items != null && ii < items.length(); ii++)
		{
			JSONObject item = items.optJSONObject(ii);
			AudioItem track = new AudioItem(item.optString("url", null), item.optString("title", null), item.optString("description", null), AudioItem.Source.valueOf(item.optString("source")));
			track.artist = item.optString("artist", null);
			track.album = item.optString("album", null);
			track.year = item.optString("year", null);
			tracks.add(track);
		}

		currentIndex = isValidIndex(json.optInt("currentIndex")) ? json.optInt("currentIndex") : (tracks.isEmpty() ? -1 : 0);
	}

	/**
	 * @return True if the screen's resource playlist holds a feed, which the playlist manager expands
	 */
	public static boolean isExpandable(Context context)
	{
		return Arrays.asList(context.getResources().getStringArray(R.array.Audio539895_track_types)).contains("feed");
	}

	/**
	 * Playlists are built on the playlist manager's worker thread; taking the class lock makes
	 * what that thread wrote visible to the caller
	 */
	public static synchronized void sync()
	{
	}

	public int size()
	{
		return tracks != null ? tracks.size() : 0;
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < size();
	}

	public AudioItem getTrack(int index)
	{
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	/**
	 * @return The track's url, which is also its key in the download cache
	 */
	public String getTrackFile(int index)
	{
		AudioItem track = getTrack(index);
		return track != null ? track.url : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		if (isValidIndex(index))
			currentIndex = index;
	}

	public AudioItem getCurrentTrack()
	{
		return getTrack(currentIndex);
	}

	/**
	 * @return True if the track at the index can be handed to the player
	 */
	public boolean canPlay(int index)
	{
		AudioItem track = getTrack(index);
		return track != null && track.url != null && track.source != AudioItem.Source.FEED;
	}

	/**
	 * @return True if the other playlist is this one: the same key and tracks
	 */
	public boolean matches(Playlist other)
	{
		if (other == null || !ObjectUtils.equals(key, other.key) || size() != other.size())
			return false;

		for (int ii = 0; ii < size(); ii++)
		{
			if (!AudioItem.matches(tracks.get(ii), other.tracks.get(ii)))
				return false;
		}

		return true;
	}

	public void shuffle()
	{
		List<Integer> order = new ArrayList<>();

		for (int ii = 0; ii < size(); ii++)
			order.add(ii);

		Collections.shuffle(order);
		shuffledTracks = order;
	}

	/**
	 * Moves to the track before the current one in the playing order, from the first to the last
	 */
	public void previous()
	{
		if (size() == 0)
			return;

		int position = positionOf(currentIndex) - 1;
		currentIndex = trackAt(position < 0 ? size() - 1 : position);
	}

	/**
	 * Moves to the next track in the playing order. At the end of a track, repeating one track stays
	 * on it, and the last track leads back to the first only when all tracks repeat; the user always
	 * goes round.
	 *
	 * @return True if there is a track to play
	 */
	public boolean advance(PlaybackTrigger trigger)
	{
		if (size() == 0)
			return false;

		if (trigger == PlaybackTrigger.TRACK_END && repeatMode == RepeatMode.ONE_TRACK)
			return true;

		int position = positionOf(currentIndex) + 1;

		if (position >= size())
		{
			if (trigger == PlaybackTrigger.TRACK_END && repeatMode != RepeatMode.ALL_TRACKS)
				return false;

			position = 0;
		}

		currentIndex = trackAt(position);
		return true;
	}

	private boolean isShuffled()
	{
		if (shuffleMode != ShuffleMode.SHUFFLE)
			return false;

		if (shuffledTracks == null || shuffledTracks.size() != size())
			shuffle();

		return true;
	}

	private int positionOf(int index)
	{
		return isShuffled() ? shuffledTracks.indexOf(index) : index;
	}

	private int trackAt(int position)
	{
		return isShuffled() ? shuffledTracks.get(position) : position;
	}

	/**
	 * Builds a playlist from the resource arrays of files, titles, descriptions and track types;
	 * expand also turns each podcast feed into its episodes
	 */
	public static class Builder
	{
		public enum BuilderSource
		{
			RESOURCES, PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		public String key;
		public String id;
		public String name;
		public String description;
		public String author;
		public String category;
		public String artwork;
		public String ownerClass;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public BuilderSource source;
		public volatile BuilderSource state = BuilderSource.PENDING;
		private final List<AudioItem> tracks = new ArrayList<>();

		public Builder(Context context)
		{
		}

		public Builder(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		public void setSources(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			for (int ii = 0; ii < files.length; ii++)
				tracks.add(new AudioItem(files[ii], titles[ii], descriptions[ii], AudioItem.Source.fromType(trackTypes[ii])));
		}

		/**
		 * Adds the tracks, each feed replaced by its episodes, which are fetched over HTTP. The feed's
		 * channel gives the playlist its name, description, author, category and artwork.
		 */
		public Builder expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			state = BuilderSource.RUNNING;

			for (int ii = 0; ii < files.length && !isCancelled(); ii++)
			{
				AudioItem track = new AudioItem(files[ii], titles[ii], descriptions[ii], AudioItem.Source.fromType(trackTypes[ii]));

				if (track.source != AudioItem.Source.FEED)
				{
					tracks.add(track);
					continue;
				}

				try
				{
					readFeed(track.url);
				}
				catch (IOException | XmlPullParserException e)
				{
					e.printStackTrace();
					state = BuilderSource.FAILED;
					return this;
				}
			}

			if (state == BuilderSource.RUNNING)
				state = BuilderSource.DONE;

			return this;
		}

		private void readFeed(String feedUrl) throws IOException, XmlPullParserException
		{
			HttpURLConnection connection = (HttpURLConnection)new URL(feedUrl).openConnection();

			try (InputStream in = connection.getInputStream())
			{
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				AudioItem episode = null;
				boolean inImage = false;

				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next())
				{
					String tag = parser.getName();

					if (event == XmlPullParser.END_TAG)
					{
						if ("item".equals(tag) && episode != null)
						{
							tracks.add(episode);
							episode = null;
						}
						else if ("image".equals(tag))
						{
							inImage = false;
						}

						continue;
					}

					if (event != XmlPullParser.START_TAG)
						continue;

					if ("item".equals(tag))
						episode = new AudioItem(null, null, null, AudioItem.Source.FILE);
					else if (episode != null)
						readEpisodeTag(parser, tag, episode);
					else if ("image".equals(tag))
						inImage = readImageTag(parser);
					else if ("url".equals(tag) && inImage)
						artwork = parser.nextText();
					else if ("title".equals(tag) && !inImage)
						name = parser.nextText();
					else if ("description".equals(tag))
						description = parser.nextText();
					else if ("author".equals(tag))
						author = parser.nextText();
					else if ("category".equals(tag))
						category = parser.nextText();
				}
			}
			finally
			{
				connection.disconnect();
			}
		}

		/**
		 * Takes the artwork of an itunes:image tag, whose image has no url tag inside
		 *
		 * @return True for an image tag with a url tag inside
		 */
		private boolean readImageTag(XmlPullParser parser)
		{
			String href = parser.getAttributeValue(null, "href");

			if (href != null)
				artwork = href;

			return href == null;
		}

		private static void readEpisodeTag(XmlPullParser parser, String tag, AudioItem episode) throws IOException, XmlPullParserException
		{
			if ("enclosure".equals(tag))
				episode.url = parser.getAttributeValue(null, "url");
			else if ("title".equals(tag))
				episode.title = parser.nextText();
			else if ("description".equals(tag))
				episode.description = parser.nextText();
		}

		public void cancel()
		{
			state = BuilderSource.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == BuilderSource.CANCELLED;
		}

		/**
		 * @return The playlist, or null if expanding failed or was cancelled
		 */
		public Playlist build()
		{
			if (state == BuilderSource.FAILED || state == BuilderSource.CANCELLED)
				return null;

			Playlist playlist = new Playlist();
			playlist.key = key != null ? key : id;
			playlist.id = id != null ? id : key;
			playlist.name = name;
			playlist.description = description;
			playlist.author = author;
			playlist.category = category;
			playlist.artwork = artwork;
			playlist.ownerClass = ownerClass;
			playlist.audioFolder = "audio";
			playlist.loadMode = loadMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.builderSource = source;
			playlist.tracks = new ArrayList<>(tracks);
			playlist.currentIndex = tracks.isEmpty() ? -1 : 0;
			return playlist;
		}
	}

	/**
	 * A playlist saved as JSON in the app's files, with the time it was saved
	 */
	public static class PlaylistFile
	{
		public enum FileState
		{
			LOADING, SAVING, DONE, FAILED, CANCELLED
		}

		public volatile FileState state;
		public long timestamp;
		private JSONObject json;

		public PlaylistFile()
		{
		}

		public PlaylistFile(Playlist playlist)
		{
			try
			{
				json = new JSONObject().put("key", playlist.key).put("id", playlist.id).put("name", playlist.name).put("description", playlist.description)
						.put("author", playlist.author).put("category", playlist.category).put("artwork", playlist.artwork).put("ownerClass", playlist.ownerClass)
						.put("audioFolder", playlist.audioFolder).put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("builderSource", playlist.builderSource != null ? playlist.builderSource.name() : null).put("currentIndex", playlist.currentIndex);
				JSONArray items = new JSONArray();

				for (AudioItem track : playlist.tracks)
				{
					items.put(new JSONObject().put("url", track.url).put("title", track.title).put("description", track.description).put("source", track.source.name())
							.put("artist", track.artist).put("album", track.album).put("year", track.year));
				}

				json.put("tracks", items);
			}
			catch (JSONException e)
			{
				throw new IllegalArgumentException(e);
			}
		}

		/**
		 * Reads the file; a file that isn't a saved playlist leaves the state FAILED
		 *
		 * @throws java.io.FileNotFoundException if there is no such file
		 */
		public void load(Context context, String filename) throws IOException
		{
			state = FileState.LOADING;
			ByteArrayOutputStream text = new ByteArrayOutputStream();

			try (InputStream in = context.openFileInput(filename))
			{
				byte[] buffer = new byte[8192];

				for (int count = in.read(buffer); count != -1 && !isCancelled(); count = in.read(buffer))
					text.write(buffer, 0, count);
			}

			if (isCancelled())
				return;

			try
			{
				json = new JSONObject(text.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				state = FileState.DONE;
			}
			catch (JSONException e)
			{
				state = FileState.FAILED;
			}
		}

		/**
		 * Writes the playlist, stamped with the current time
		 */
		public void write(DataOutputStream out) throws IOException
		{
			try
			{
				timestamp = System.currentTimeMillis();
				out.write(json.put("timestamp", timestamp).toString().getBytes("UTF-8"));
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
		}

		public boolean isCancelled()
		{
			return state == FileState.CANCELLED;
		}
	}
}
