package com.syvivel.djdemikoe;

import android.os.AsyncTask;

/**
 * The common base of the tasks that fetch a track's metadata for the track info dialog.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
	interface OnMetadataResultListener
	{
		void onMetdataSuccess(String[] metadata, Object... extras);

		void onMetdataError();
	}
}
