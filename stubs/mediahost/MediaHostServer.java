/*
 * A stand-in for the app's media host (a SHOUTcast-style server), for runs and tests. It serves
 * the files of a folder, an endless live MP3 stream at /live that loops the first .mp3 of the
 * folder, and the SHOUTcast v1 statistics of its own open streams at /7.html.
 *
 * Start: java -cp target/classes mediahost.MediaHostServer <port> <folder>
 */
package mediahost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaHostServer
{
	/**
	 * Streams opened past this many listeners are refused.
	 */
	private static final int MAX_LISTENERS = 32;
	/**
	 * Bitrates in kbps of MPEG-1 and of MPEG-2/2.5 layer III, by the header's bitrate index.
	 */
	private static final int[][] BITRATES = {
		{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
		{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};

	private final File folder;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * The client address of each open live stream.
	 */
	private final List<InetAddress> listeners = new ArrayList<>();
	private int peakListeners;

	public MediaHostServer(int port, File folder)
	{
		this.folder = folder;

		try
		{
			server = HttpServer.create(new InetSocketAddress(port), 0);
		} catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}

		server.setExecutor(executor);
		server.createContext("/", this::serveFile);
		server.createContext("/live", this::serveLive);
		server.createContext("/7.html", this::serveStatistics);
	}

	public static void main(String[] args)
	{
		new MediaHostServer(Integer.parseInt(args[0]), new File(args[1])).start();
	}

	public void start()
	{
		server.start();
	}

	public void stop()
	{
		// Closing the connections ends the open streams
		server.stop(0);
		executor.shutdownNow();
	}

	private void serveFile(HttpExchange exchange) throws IOException
	{
		File file = new File(folder, exchange.getRequestURI().getPath().substring(1));

		if (!file.isFile())
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}

		String name = file.getName();
		String type = name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".html") ? "text/html" : name.endsWith(".xml") ? "application/rss+xml" : "application/octet-stream";
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, file.length());

		try (OutputStream out = exchange.getResponseBody())
		{
			Files.copy(file.toPath(), out);
		}
	}

	private void serveLive(HttpExchange exchange) throws IOException
	{
		File song = song();
		InetAddress address = exchange.getRemoteAddress().getAddress();

		synchronized (listeners)
		{
			if (song == null || listeners.size() >= MAX_LISTENERS)
			{
				exchange.sendResponseHeaders(503, -1);
				exchange.close();
				return;
			}

			listeners.add(address);
			peakListeners = Math.max(peakListeners, listeners.size());
		}

		byte[] bytes = Files.readAllBytes(song.toPath());
		int start = frameStart(bytes);
		// A tenth of a second of audio per write
		int chunk = bitrate(bytes) * 125 / 10;
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");

		try (OutputStream out = exchange.getResponseBody())
		{
			exchange.sendResponseHeaders(200, 0);

			for (int position = start; ; position = position + chunk < bytes.length ? position + chunk : start)
			{
				out.write(bytes, position, Math.min(chunk, bytes.length - position));
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e)
		{
			// The client went away, or the server stopped
		} finally
		{
			synchronized (listeners)
			{
				listeners.remove(address);
			}
		}
	}

	private void serveStatistics(HttpExchange exchange) throws IOException
	{
		File song = song();
		String line;

		synchronized (listeners)
		{
			line = listeners.size() + "," + (song != null ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
				+ new HashSet<>(listeners).size() + "," + (song != null ? bitrate(Files.readAllBytes(song.toPath())) : 0) + ","
				+ (song != null ? song.getName().substring(0, song.getName().lastIndexOf('.')) : "");
		}

		byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html");
		exchange.sendResponseHeaders(200, body.length);

		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	/**
	 * @return The first .mp3 of the folder in name order, or null if it has none
	 */
	private File song()
	{
		File[] songs = folder.listFiles((dir, name) -> name.endsWith(".mp3"));

		if (songs == null || songs.length == 0)
			return null;

		Arrays.sort(songs);
		return songs[0];
	}

	/**
	 * @return The offset of the first frame header, after an ID3v2 tag if there is one
	 */
	private static int frameStart(byte[] bytes)
	{
		int position = 0;

		// The tag's size is stored in four 7-bit bytes after its 10-byte header
		if (bytes.length > 10 && bytes[0] == 'I' && bytes[1] == 'D' && bytes[2] == '3')
			position = 10 + ((bytes[6] & 0x7f) << 21 | (bytes[7] & 0x7f) << 14 | (bytes[8] & 0x7f) << 7 | bytes[9] & 0x7f);

		while (position + 2 < bytes.length && !((bytes[position] & 0xff) == 0xff && (bytes[position + 1] & 0xe0) == 0xe0))
			position++;

		return position;
	}

	/**
	 * @return The bitrate in kbps of the first frame
	 */
	private static int bitrate(byte[] bytes)
	{
		int position = frameStart(bytes);
		// Version bits 11 are MPEG-1; 10 and 00 are MPEG-2 and 2.5
		int version = (bytes[position + 1] >> 3 & 3) == 3 ? 0 : 1;
		return BITRATES[version][(bytes[position + 2] & 0xff) >> 4];
	}
}
