package com.syvivel.djdemikoe;

/**
 * A live stream's statistics, as its server's 7.html reports them.
 */
class StreamInfo
{
	private static final StreamInfo EMPTY = new StreamInfo();

	int online;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	private String name = "";

	private StreamInfo()
	{
	}

	/**
	 * @param values The fields of the 7.html line: CURRENTLISTENERS, STREAMSTATUS, PEAKLISTENERS,
	 *            MAXLISTENERS, UNIQUELISTENERS, BITRATE, SONGTITLE
	 * @throws NumberFormatException If a count is not a number
	 */
	StreamInfo(String[] values)
	{
		currentListeners = Integer.parseInt(values[0].trim());
		online = Integer.parseInt(values[1].trim());
		peakListeners = Integer.parseInt(values[2].trim());
		maxListeners = Integer.parseInt(values[3].trim());
		uniqueListeners = Integer.parseInt(values[4].trim());
		bitrate = Integer.parseInt(values[5].trim());
		name = values[6];
	}

	/**
	 * @return The one instance that stands for no statistics
	 */
	static StreamInfo empty()
	{
		return EMPTY;
	}

	/**
	 * @return The song title
	 */
	String getName()
	{
		return name;
	}
}
