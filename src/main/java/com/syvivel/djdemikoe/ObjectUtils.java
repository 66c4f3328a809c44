package com.syvivel.djdemikoe;

final class ObjectUtils
{
	static boolean equals(Object first, Object second)
	{
		return first == null ? second == null : first.equals(second);
	}
}
