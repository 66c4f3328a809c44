package com.syvivel.djdemikoe;

import java.util.concurrent.atomic.AtomicInteger;

public final class IdGenerator
{
	private static final AtomicInteger lastId = new AtomicInteger();

	/**
	 * @return An id not returned before in this process
	 */
	public static int next()
	{
		return lastId.incrementAndGet();
	}
}
