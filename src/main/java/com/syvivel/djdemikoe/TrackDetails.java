/*
 * Holds a track's artist, album and year as public, mutable strings.
 */
package com.syvivel.djdemikoe;

public class TrackDetails
{
	public String artist;
	public String album;
	public String year;
}
