/*
 * Kinds of player; STREAM is the only one defined.
 */
package com.syvivel.djdemikoe;

public enum PlayerType
{
	STREAM
}
