/*
 * Launches the screen and prints what it shows: the toolbar title, each laid-out track row's name
 * and description, the now-playing title with its current and total time, whether play or pause is
 * shown, and whether the seek bar is enabled. It asserts nothing, so it only fails if a view is
 * missing or has the wrong type.
 */
package com.syvivel.djdemikoe;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

/**
 * Starts the app as its launcher would and prints what the screen shows:
 * mvn -B test -Dtest=Audio539895Example
 */
public class Audio539895Example extends ScreenTestBase
{
	/**
	 * Casts the found view to TextView. An id missing under the parent gives a
	 * NullPointerException, and a view of another type gives a ClassCastException.
	 */
	private String text(View parent, int id)
	{
		return ((TextView)parent.findViewById(id)).getText().toString();
	}

	@Test
	public void start()
	{
		View screen = activity.getWindow().getDecorView();
		System.out.println("Screen: " + toolbar().getTitle());
		RecyclerView list = list();

		// getChildCount counts only the rows the RecyclerView has laid out, so rows scrolled out
		// of view are not printed.
		for (int ii = 0; ii < list.getChildCount(); ii++)
			System.out.println("Track " + (ii + 1) + ": " + text(list.getChildAt(ii), R.id.track_name) + " - " + text(list.getChildAt(ii), R.id.track_description));

		System.out.println("Now playing: " + text(screen, R.id.track_title) + " " + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total));
		// Only the play button's visibility decides the label, so any state other than VISIBLE
		// prints pause.
		System.out.println("Controls: " + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause") + " button shown, seek bar " + (screen.findViewById(R.id.seekbar).isEnabled() ? "enabled" : "disabled"));
	}
}
