package com.syvivel.djdemikoe;

import android.content.Context;

public final class PodcastPreferences
{
	/**
	 * @return The player type; streaming is the only one this app has
	 */
	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.STREAM;
	}
}
