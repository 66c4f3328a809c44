package com.syvivel.djdemikoe;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies its audio into the
 * shared folder for that type, adds it to the MediaStore as such a sound and sets it with
 * RingtoneManager
 */
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra("com.syvivel.djdemikoe.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.syvivel.djdemikoe.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.syvivel.djdemikoe.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		File file = new File(Environment.getExternalStoragePublicDirectory(directory), Uri.parse(item.url).getLastPathSegment());
		String action = "com.syvivel.djdemikoe.SetRingtoneService.RINGTONE_SET";

		try
		{
			file.getParentFile().mkdirs();

			try (InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url) : new URL(item.url).openStream();
					OutputStream out = new FileOutputStream(file))
			{
				byte[] buffer = new byte[8192];

				for (int count = in.read(buffer); count != -1; count = in.read(buffer))
					out.write(buffer, 0, count);
			}

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			// A copy added before is replaced
			Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
			getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
			Uri soundUri = getContentResolver().insert(contentUri, values);

			if (soundUri == null)
				throw new IOException("Not added to the media store: " + file);

			RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			action = "com.syvivel.djdemikoe.SetRingtoneService.ERROR";
		}

		Intent result = new Intent(action);
		result.putExtra("com.syvivel.djdemikoe.SetRingtoneService.RINGTONE_TYPE", type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
