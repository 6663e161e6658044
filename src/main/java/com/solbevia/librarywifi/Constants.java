package com.solbevia.librarywifi;

/**
 * Holds one shared string constant; nothing here is computed at runtime.
 */
public class Constants
{
	public static final String Tags = "Unity";
}
