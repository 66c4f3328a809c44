package com.syvivel.djdemikoe;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: there is no ad network here, so no banner is attached and the ad
 * slot stays empty.
 */
public final class AdManager
{
	public static void attachBanner(Activity activity, LinearLayout layout)
	{
	}

	public static void onRestart()
	{
	}
}
