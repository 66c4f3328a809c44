/*
 * Receives a track's TrackDetails once they have loaded, through its one method.
 */
package com.syvivel.djdemikoe;

public interface DetailsCallback
{
	void onDetailsLoaded(TrackDetails details);
}
