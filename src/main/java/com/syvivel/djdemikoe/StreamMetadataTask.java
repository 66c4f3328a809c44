package com.syvivel.djdemikoe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the statistics of a live stream from its server's 7.html (same scheme, host and port
 * as the stream). Hands null to the listener when the request fails or the answer is not the
 * statistics line.
 */
class StreamMetadataTask extends MetadataTask<String, StreamInfo>
{
	interface OnMetadataReceivedListener
	{
		void onMetadataReceived(StreamInfo metadata);
	}

	interface LoadListener
	{
		void onLoaded(StreamInfo info);

		void onError(String streamUrl, int errorCode);
	}

	private final OnMetadataReceivedListener listener;

	StreamMetadataTask(OnMetadataReceivedListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... urls)
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
			StringBuilder page = new StringBuilder();

			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8")))
			{
				for (String line = reader.readLine(); line != null; line = reader.readLine())
					page.append(line);
			}

			// The line is the page's text: 7.html wraps it in a few tags
			String[] values = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
			return values.length == 7 ? new StreamInfo(values) : null;
		} catch (IOException | NumberFormatException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info)
	{
		listener.onMetadataReceived(info);
	}
}
