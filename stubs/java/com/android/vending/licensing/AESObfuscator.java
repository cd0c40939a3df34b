/*
 * Stand-in for the licence service's obfuscator of cached responses; the stand-in server refuses
 * every check, so nothing is cached or obfuscated.
 */
package com.android.vending.licensing;

public class AESObfuscator {

	public AESObfuscator(byte[] salt, String packageName, String deviceId) {
	}
}
