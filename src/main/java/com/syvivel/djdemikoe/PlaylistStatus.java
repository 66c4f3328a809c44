package com.syvivel.djdemikoe;

/**
 * What the playlist manager is doing or last did, as it records it for readStatus
 */
public enum PlaylistStatus
{
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
