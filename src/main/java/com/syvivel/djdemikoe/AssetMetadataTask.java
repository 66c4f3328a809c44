/*
 * Gives a MediaMetadataRetriever the bytes of a bundled asset, handing the listener to
 * FileMetadataTask.
 */
package com.syvivel.djdemikoe;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of a bundled asset track, given its AssetFileDescriptor.
 */
class AssetMetadataTask extends FileMetadataTask
{
	AssetMetadataTask(OnMetadataResultListener listener)
	{
		super(listener);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException
	{
		// The source must be an AssetFileDescriptor or the cast throws; offset and length pick the
		// asset's bytes out of the packed file.
		AssetFileDescriptor descriptor = (AssetFileDescriptor) source;
		retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
		descriptor.close();
	}
}
