package com.solbevia.librarywifi;

/**
 * Position IDs for the Xiaomi ad SDK, read directly by the ad managers.
 */
public class ConstantsAds
{
	/**
	 * Passed as the app ID to MimoSdk.init in MainActivity.
	 */
	public static final String XIAOMI_AD_APP_ID = "YOUR_XIAOMI_APP_ID";
	public static final String XIAOMI_AD_SPLASH_POS_ID = "YOUR_XIAOMI_AD_SPLASH_POS_ID";
	public static final String XIAOMI_AD_INTERSTITIAL_POS_ID = "YOUR_XIAOMI_AD_INTERSTITIAL_POS_ID";
	public static final String XIAOMI_AD_REWARD_VIDEO_POS_ID = "YOUR_XIAOMI_AD_REWARD_VIDEO_POS_ID";
	/**
	 * MyBanner switches to this ID when SetADBannerID was never given a non-empty value.
	 */
	public static final String XIAOMI_AD_BANNER_POS_ID = "YOUR_XIAOMI_AD_BANNER_POS_ID";

	// 测试 ID
	public static final String XIAOMI_AD_SPLASH_POS_ID_TEST = "YOUR_XIAOMI_AD_SPLASH_POS_ID_TEST";
	/**
	 * Test variants are kept next to the production IDs of each ad type.
	 */
	public static final String XIAOMI_AD_INTERSTITIAL_POS_ID_TEST = "YOUR_XIAOMI_AD_INTERSTITIAL_POS_ID_TEST";
	public static final String XIAOMI_AD_REWARD_VIDEO_POS_ID_TEST = "YOUR_XIAOMI_AD_REWARD_VIDEO_POS_ID_TEST";
	public static final String XIAOMI_AD_BANNER_POS_ID_TEST = "YOUR_XIAOMI_AD_BANNER_POS_ID_TEST";
}
