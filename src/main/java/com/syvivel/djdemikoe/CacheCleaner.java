/*
 * A class with no fields or methods, so nothing in it runs.
 */
package com.syvivel.djdemikoe;

public class CacheCleaner
{
}
