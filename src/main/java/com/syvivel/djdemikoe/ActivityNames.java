package com.syvivel.djdemikoe;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityNames
{
	/**
	 * @return The label of the activity at that index of activity_000_classes, or the app's name
	 *         for -1
	 */
	public static String getActivityName(Context context, int activityIndex)
	{
		if (activityIndex == -1)
			return context.getString(R.string.app_name);

		String name = context.getResources().getStringArray(R.array.activity_000_classes)[activityIndex];
		PackageManager packageManager = context.getPackageManager();

		try
		{
			return packageManager.getActivityInfo(new ComponentName(context, context.getPackageName() + "." + name), 0).loadLabel(packageManager).toString();
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return name;
		}
	}
}
