package com.syvivel.djdemikoe;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Colors of the controls, taken from the theme
 */
public final class ThemeUtils
{
	/**
	 * @return The resource the attribute names in the context's theme, or 0 if it names none
	 */
	public static int resolveAttr(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * @return The foreground color of the theme: the color of its primary text
	 */
	public static int resolveTheme(Context context, int theme)
	{
		TypedArray values = context.obtainStyledAttributes(theme, new int[] {android.R.attr.textColorPrimary});
		int color = values.getColor(0, 0xFFFFFFFF);
		values.recycle();
		return color;
	}

	/**
	 * @return The active control color for a theme's foreground color: that color, opaque
	 */
	public static int themeColor(int foreground)
	{
		return foreground | 0xFF000000;
	}

	/**
	 * @return The inactive control color: the active color at half the opacity of the theme's
	 *         foreground color
	 */
	public static int deriveColor(int foreground, int activeColor)
	{
		return ((foreground >>> 25) << 24) | (activeColor & 0x00FFFFFF);
	}

	/**
	 * @return The color the attribute holds in the context's theme
	 */
	public static int resolveColor(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}
}
