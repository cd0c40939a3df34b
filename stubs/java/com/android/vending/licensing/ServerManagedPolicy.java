/*
 * Stand-in for the licence service's policy; the stand-in server refuses every check, so it holds
 * nothing.
 */
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {

	/**
	 * Both arguments are ignored here, unlike the licensing library's policy, which loads its
	 * saved licence state.
	 */
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
