package com.syvivel.djdemikoe;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a bundled asset, a remote file, a live stream, or a podcast feed that
 * the playlist manager expands into its episodes
 */
public class AudioItem implements Parcelable
{
	public enum Source
	{
		ASSET, FILE, STREAM, FEED;

		public boolean isLive()
		{
			return this == STREAM;
		}

		/**
		 * @return The source named by a track type of the resource arrays, such as "stream"
		 */
		static Source fromType(String type)
		{
			return valueOf(type.trim().toUpperCase(Locale.US));
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.FILE);

	public String title;
	public String description;
	public String url;
	public String artist;
	public String album;
	public String year;
	public Source source;

	public AudioItem(String url, String title, String description, Source source)
	{
		this.url = url;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	public static AudioItem empty()
	{
		return EMPTY;
	}

	/**
	 * @return True if the url is a web address, as opposed to an asset name
	 */
	public boolean hasUrl()
	{
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	public boolean isAsset()
	{
		return source == Source.ASSET;
	}

	/**
	 * @return True if the track can be downloaded into the cache
	 */
	public boolean isCacheable()
	{
		return !isAsset() && hasUrl();
	}

	/**
	 * @return The url without surrounding blanks and trailing slashes
	 */
	public static String normalizeUrl(String url)
	{
		String result = url.trim();

		while (result.endsWith("/"))
			result = result.substring(0, result.length() - 1);

		return result;
	}

	/**
	 * @return True if both items are the same track: equal, or with the same normalized url
	 */
	public static boolean matches(AudioItem first, AudioItem second)
	{
		if (first == null || second == null)
			return false;

		if (first.equals(second))
			return true;

		return first.url != null && second.url != null && normalizeUrl(first.url).equalsIgnoreCase(normalizeUrl(second.url));
	}

	@Override
	public boolean equals(Object object)
	{
		if (this == object)
			return true;

		if (!(object instanceof AudioItem))
			return false;

		AudioItem other = (AudioItem)object;
		return ObjectUtils.equals(url, other.url) && ObjectUtils.equals(title, other.title) && ObjectUtils.equals(description, other.description)
				&& ObjectUtils.equals(artist, other.artist) && ObjectUtils.equals(album, other.album) && ObjectUtils.equals(year, other.year) && source == other.source;
	}

	@Override
	public int hashCode()
	{
		return url != null ? url.hashCode() : 0;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		parcel.writeString(url);
		parcel.writeString(title);
		parcel.writeString(description);
		parcel.writeString(source.name());
		parcel.writeString(artist);
		parcel.writeString(album);
		parcel.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel parcel)
		{
			AudioItem item = new AudioItem(parcel.readString(), parcel.readString(), parcel.readString(), Source.valueOf(parcel.readString()));
			item.artist = parcel.readString();
			item.album = parcel.readString();
			item.year = parcel.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
