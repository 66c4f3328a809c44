package com.syvivel.djdemikoe;

import android.os.Handler;

/**
 * Runs a blink step every interval once posted, until its runnable is removed from the handler
 */
public final class BlinkController
{
	final Handler handler = new Handler();
	final long intervalMillis = 500;
	final Runnable runnable;
	boolean blinking;

	public BlinkController(final Runnable blink)
	{
		runnable = new Runnable()
		{
			@Override
			public void run()
			{
				blink.run();
				handler.postDelayed(this, intervalMillis);
			}
		};
	}
}
