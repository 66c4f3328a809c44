package com.syvivel.djdemikoe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays the screen out, sets up its toolbar and calls the screen's hooks
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract void onToolbarSwatchReady(int swatchColor, int titleColor);

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setContentView();

		if (isToolbarEnabled())
		{
			setSupportActionBar(findViewById(R.id.toolbar));
			// Up is offered only when there is a parent screen to go to
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle bundle)
	{
		super.onPostCreate(bundle);
		// No swatch is taken from any image, so there is no custom window color to handle:
		// -1, -1 tell the screen there is none
		getHandleCustomWindowColor();
		onToolbarSwatchReady(-1, -1);
		// The ad load waits until the screen is shown
		getWindow().getDecorView().post(new Runnable()
		{
			@Override
			public void run()
			{
				onDelayedAdLoad();
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// A screen view would be reported here; there is no analytics service
		getActivityTypeForAnalytics();
		getActivityTitleForAnalytics();
	}

	@Override
	public boolean onSupportNavigateUp()
	{
		// A detail screen goes back to the screen that opened it; any other opens its parent
		String[] parents = getParentClassNamesArray();

		if (!isDetailActivity() && parents.length > 0)
			startActivity(new Intent().setClassName(this, getPackageName() + "." + parents[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

		finish();
		return true;
	}

	public void onDelayedAdLoad()
	{
	}

	protected void setToolbarTitle(int title)
	{
		getSupportActionBar().setTitle(title);
	}

	/**
	 * Lets the menu the screen inflated show
	 * 
	 * @param withBaseItems Whether the base adds items of its own; it has none
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems)
	{
		return super.onCreateOptionsMenu(menu);
	}

	public static class CompatHelper
	{
		/**
		 * @return True if an activity of that name is declared in this package
		 */
		public boolean isActivityAvailable(Context context, String name)
		{
			Intent intent = new Intent().setClassName(context, context.getPackageName() + "." + name);
			return context.getPackageManager().resolveActivity(intent, 0) != null;
		}
	}
}
