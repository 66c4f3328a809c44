package com.syvivel.djdemikoe;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import mediahost.MediaHostServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Starts the screen as the host would, with its services and the media host stand-in, and drives it
 * as a user does
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase
{
	static final String HOST = "http://media.djdemikoe.example:8765/";
	final Application app = RuntimeEnvironment.getApplication();
	MediaHostServer server;
	ActivityController<Audio539895> controller;
	Audio539895 activity;
	AudioService player;

	/**
	 * What the app's files hold before the screen starts
	 */
	void beforeLaunch() throws Exception
	{
	}

	@Before
	public void startScreen() throws Exception
	{
		server = new MediaHostServer(8765, new File("stubs/media"));
		server.start();

		// Every track decodes as three minutes of audio
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));

		player = ServiceHost.bindable(new Intent("com.syvivel.djdemikoe.audio.action.START", null, app, AudioService.class));
		ServiceHost.bindable(new Intent(app, AudioCacheService.class));
		beforeLaunch();
		controller = Robolectric.buildActivity(Audio539895.class).setup();
		activity = controller.get();
		settle();
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	/**
	 * Runs what the screen started and what was posted meanwhile
	 */
	void settle()
	{
		ServiceHost.runStartedServices();
		shadowOf(Looper.getMainLooper()).idle();
	}

	RecyclerView list()
	{
		RecyclerView list = activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	void click(int id)
	{
		activity.findViewById(id).performClick();
		settle();
	}

	void tapTrack(int index)
	{
		list().getChildAt(index).performClick();
		settle();
	}

	/**
	 * Waits for what runs on other threads, running what they post to the main thread
	 */
	static void await(BooleanSupplier condition) throws InterruptedException
	{
		for (int ii = 0; ii < 500 && !condition.getAsBoolean(); ii++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Long-presses the track's row
	 *
	 * @return The track's context menu
	 */
	private AlertDialog openTrackMenu(int index)
	{
		list().getChildAt(index).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog)ShadowDialog.getLatestDialog();
	}

	/**
	 * @return The position of the entry with that title in the menu, or -1
	 */
	private static int entryOf(AlertDialog menu, String entry)
	{
		ListView entries = menu.getListView();

		for (int ii = 0; ii < entries.getCount(); ii++)
		{
			if (entry.equals(entries.getAdapter().getItem(ii).toString()))
				return ii;
		}

		return -1;
	}

	/**
	 * Long-presses the track's row and chooses the entry with that title from its context menu
	 */
	void pickFromTrackMenu(int index, String entry)
	{
		AlertDialog menu = openTrackMenu(index);
		int position = entryOf(menu, entry);

		if (position == -1)
			throw new AssertionError("No entry " + entry);

		shadowOf(menu).clickOnItem(position);
	}

	void chooseFromTrackMenu(int index, String entry)
	{
		pickFromTrackMenu(index, entry);
		settle();
	}

	boolean trackMenuHas(int index, String entry)
	{
		AlertDialog menu = openTrackMenu(index);
		boolean found = entryOf(menu, entry) != -1;
		menu.dismiss();
		return found;
	}

	/**
	 * @return What the player's MediaPlayer was given to play
	 */
	DataSource playedSource()
	{
		MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "player");
		return shadowOf(mediaPlayer).getDataSource();
	}

	Toolbar toolbar()
	{
		return activity.findViewById(R.id.toolbar);
	}

	void chooseFromToolbar(int id)
	{
		toolbar().getMenu().performIdentifierAction(id, 0);
		settle();
	}
}
