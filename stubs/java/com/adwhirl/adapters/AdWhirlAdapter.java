/*
 * Stand-in for the AdWhirl ad service's adapter settings, which is not rebuilt here: it keeps the
 * GoogleAdSense values it is given.
 */
package com.adwhirl.adapters;

public class AdWhirlAdapter {

	private static String googleAdSenseAppName;
	private static String googleAdSenseCompanyName;
	private static String googleAdSenseChannel;
	private static String googleAdSenseExpandDirection;

	public static void setGoogleAdSenseAppName(String s) { googleAdSenseAppName = s; }
	public static void setGoogleAdSenseCompanyName(String s) { googleAdSenseCompanyName = s; }
	public static void setGoogleAdSenseChannel(String s) { googleAdSenseChannel = s; }
	public static void setGoogleAdSenseExpandDirection(String s) { googleAdSenseExpandDirection = s; }
}
