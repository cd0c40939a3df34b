/*
 * Stand-in for the AdWhirl ad service's targeting settings, which is not rebuilt here: it keeps
 * the values it is given.
 */
package com.adwhirl;

import java.util.GregorianCalendar;

public class AdWhirlTargeting {

	public enum Gender { MALE, FEMALE }

	private static int age;
	private static GregorianCalendar birthDate;
	private static Gender gender;
	private static String postalCode;
	private static String keywords;
	private static boolean testMode;

	public static void setAge(int a) { age = a; }
	public static int getAge() { return age; }
	public static void setBirthDate(GregorianCalendar d) { birthDate = d; }
	public static void setGender(Gender g) { gender = g; }
	public static Gender getGender() { return gender; }
	public static void setPostalCode(String s) { postalCode = s; }
	public static void setKeywords(String s) { keywords = s; }
	public static String getKeywords() { return keywords; }
	public static void setTestMode(boolean b) { testMode = b; }
}
