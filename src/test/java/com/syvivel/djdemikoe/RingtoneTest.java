/*
 * Tests the track menu entries that make a track the default ringtone, notification sound or alarm
 * sound. The screen is driven through ScreenTestBase. External storage is mounted and write
 * permission granted before launch. Each test then allows or refuses the WRITE_SETTINGS app-op.
 * Results are checked by reading the bytes behind each sound type's default URI and comparing them
 * with the asset or the served file.
 */
package com.syvivel.djdemikoe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

public class RingtoneTest extends ScreenTestBase
{
	@Override
	void beforeLaunch()
	{
		// beforeLaunch runs before the activity is built, so the screen starts with storage
		// available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private void allowWriteSettings(boolean allowed)
	{
		AppOpsManager appOps = (AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE);
		// MODE_ERRORED refuses the op, which makes the app ask for the permission first.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/**
	 * @return The audio of the type's default sound
	 */
	private byte[] defaultSound(int type) throws Exception
	{
		try (InputStream in = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type)))
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			// Copies one byte at a time until read returns -1, the end of the stream.
			for (int read = in.read(); read != -1; read = in.read())
				out.write(read);

			return out.toByteArray();
		}
	}

	private static byte[] served(String name) throws Exception
	{
		return Files.readAllBytes(new File("stubs/media", name).toPath());
	}

	@Test
	public void eachTypeMakesTheCopiedTrackItsDefault() throws Exception
	{
		allowWriteSettings(true);
		// Tracks 0, 1 and 3 map to the asset tone, song.mp3 and tape1.mp3, as the comparisons
		// below check.
		chooseFromTrackMenu(0, "Set as ringtone");
		chooseFromTrackMenu(1, "Set as notification sound");
		chooseFromTrackMenu(3, "Set as alarm sound");

		try (InputStream tone = app.getAssets().open("audio/tone.mp3"))
		{
			// The asset's available() is taken as its whole size, and one read fills the array.
			byte[] bytes = new byte[tone.available()];
			tone.read(bytes);
			assertArrayEquals(bytes, defaultSound(RingtoneManager.TYPE_RINGTONE));
		}

		assertArrayEquals(served("song.mp3"), defaultSound(RingtoneManager.TYPE_NOTIFICATION));
		assertArrayEquals(served("tape1.mp3"), defaultSound(RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void withoutWriteSettingsTheExplanationComesFirst() throws Exception
	{
		allowWriteSettings(false);
		chooseFromTrackMenu(1, "Set as notification sound");
		AlertDialog explanation = (AlertDialog)ShadowDialog.getLatestDialog();
		// Accepting the explanation opens the system write-settings screen. Nothing is set yet, as
		// the null default below shows.
		explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		Intent systemScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, systemScreen.getAction());
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

		// The user grants it and comes back
		allowWriteSettings(true);
		// Once the op is allowed, returning RESULT_OK lets the pending choice complete.
		shadowOf(activity).receiveResult(systemScreen, Activity.RESULT_OK, null);
		settle();
		assertArrayEquals(served("song.mp3"), defaultSound(RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void aLiveStreamIsRefused()
	{
		allowWriteSettings(true);
		// Track 2 is the live stream.
		chooseFromTrackMenu(2, "Set as alarm sound");
		assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void noRingtoneEntryWithoutPhoneService()
	{
		TelephonyManager telephony = (TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE);
		// With no phone type, the ringtone entry is absent while the alarm entry stays.
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertFalse(trackMenuHas(0, "Set as ringtone"));
		assertTrue(trackMenuHas(0, "Set as alarm sound"));
	}
}
