package com.solbevia.librarywifi;

/**
 * Holds one shared string constant and the ad network kinds; nothing here is computed at runtime.
 */
public class Constants
{
	public static final String Tags = "Unity";

	public enum AdType
	{
		GuangDianTong
	}
}
