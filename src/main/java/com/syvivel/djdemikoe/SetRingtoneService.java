/*
 * Handles one request at a time on the IntentService worker: it copies a track, read from an asset
 * or a URL, into the shared folder for the requested sound type, registers it in the MediaStore
 * and makes it the default for that type. RINGTONE_SET or ERROR is then broadcast locally with the
 * type.
 */
package com.syvivel.djdemikoe;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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
		// When no type is given, the sound becomes the ringtone.
		int type = intent.getIntExtra("com.syvivel.djdemikoe.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		// The copy is named after the URL's last path segment, so "sounds/bell.mp3" becomes
		// "bell.mp3".
		String name = Uri.parse(item.url).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		// For the three handled types exactly one of these flags is true, and the sound is never
		// marked as music.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		String action = "com.syvivel.djdemikoe.SetRingtoneService.RINGTONE_SET";

		// An asset is looked up under the folder when one is given, so folder "audio" and url
		// "bell.mp3" open "audio/bell.mp3"; any other track is read from its URL.
		try (InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url) : new URL(item.url).openStream())
		{
			Uri soundUri;
			OutputStream out;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// The media store keeps the audio in the shared folder
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// insert gives null when no row is added, which makes out null and leads to the
				// IOException below.
				out = soundUri != null ? getContentResolver().openOutputStream(soundUri) : null;
			}
			else
			{
				// On older releases the file is written directly, and the DATA column tells the
				// MediaStore where it is.
				File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				// The public folder may not exist yet.
				file.getParentFile().mkdirs();
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				// A copy added before is replaced
				getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
				soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = new FileOutputStream(file);
			}

			if (out == null)
				throw new IOException("Not added to the media store: " + name);

			try
			{
				byte[] buffer = new byte[8192];

				for (int count = in.read(buffer); count != -1; count = in.read(buffer))
					out.write(buffer, 0, count);
			}
			finally
			{
				out.close();
			}

			// This runs only after the copy has been fully written and closed.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// An error still sends a broadcast, just with a different action.
			action = "com.syvivel.djdemikoe.SetRingtoneService.ERROR";
		}

		Intent result = new Intent(action);
		// Both outcomes carry the type, so receivers know which sound the result is about.
		result.putExtra("com.syvivel.djdemikoe.SetRingtoneService.RINGTONE_TYPE", type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
