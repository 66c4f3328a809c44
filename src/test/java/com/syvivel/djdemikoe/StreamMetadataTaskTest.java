/*
 * Tests the task that fetches a stream's server statistics. fetch runs the task, waits for its
 * background result, and then idles the main looper so the callback stores the result in received.
 * One test opens a listener first, so every count is 1. The other test serves an ordinary page and
 * expects null.
 */
package com.syvivel.djdemikoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import mediahost.MediaHostServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class StreamMetadataTaskTest
{
	/**
	 * The one-slot array lets the lambda assign the result. It starts non-null, so assertNull
	 * proves the callback ran and handed null.
	 */
	private final StreamInfo[] received = {StreamInfo.empty()};

	private void fetch(String streamUrl) throws Exception
	{
		StreamMetadataTask task = new StreamMetadataTask(metadata -> received[0] = metadata);
		task.execute(streamUrl).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void reportsTheOpenStream() throws Exception
	{
		MediaHostServer server = new MediaHostServer(8765, new File("stubs/media"));
		server.start();

		try (InputStream stream = new URL("http://media.djdemikoe.example:8765/live").openStream())
		{
			// Reading a byte ensures the server has counted this listener before the statistics
			// are fetched.
			stream.read();
			fetch("http://media.djdemikoe.example:8765/live");
		} finally
		{
			server.stop();
		}

		assertEquals(1, received[0].online);
		assertEquals(1, received[0].currentListeners);
		assertEquals(1, received[0].peakListeners);
		assertEquals(1, received[0].uniqueListeners);
		assertEquals(32, received[0].bitrate);
		assertEquals("song", received[0].getName());
	}

	@Test
	public void handsNullForAnotherPage() throws Exception
	{
		// This uses port 8766, so it does not clash with the media server's port 8765.
		HttpServer server = HttpServer.create(new InetSocketAddress(8766), 0);
		server.createContext("/", exchange ->
		{
			byte[] page = "<html><body>Not a stream</body></html>".getBytes();
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();

		try
		{
			fetch("http://media.djdemikoe.example:8766/live");
		} finally
		{
			server.stop(0);
		}

		assertNull(received[0]);
	}
}
