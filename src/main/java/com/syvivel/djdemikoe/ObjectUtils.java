package com.syvivel.djdemikoe;

public final class ObjectUtils
{
	/**
	 * @return True if both are null or the first equals the second
	 */
	public static boolean equals(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
