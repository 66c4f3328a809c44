package com.syvivel.djdemikoe;

import android.media.MediaMetadataRetriever;
import android.text.format.DateUtils;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the metadata of a track at a URL or path: title, artist, album, year and duration, a line
 * each (null where the track has none).
 */
class FileMetadataTask extends MetadataTask<Object, String[]>
{
	private final OnMetadataResultListener listener;

	FileMetadataTask(OnMetadataResultListener listener)
	{
		this.listener = listener;
	}

	/**
	 * @param source The URL or path of the track
	 */
	void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException
	{
		retriever.setDataSource((String) source, new HashMap<String, String>());
	}

	@Override
	protected String[] doInBackground(Object... sources)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try
		{
			setDataSource(retriever, sources[0]);
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			String[] metadata = new String[] {retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
				duration != null ? DateUtils.formatElapsedTime(Long.parseLong(duration) / 1000) : null};
			retriever.release();
			return metadata;
		} catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(String[] metadata)
	{
		if (metadata != null)
			listener.onMetdataSuccess(metadata);
		else
			listener.onMetdataError();
	}
}
