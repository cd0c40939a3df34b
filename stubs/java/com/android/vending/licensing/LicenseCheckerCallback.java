/*
 * Stand-in for the licence service's callback interface (the licence server is not rebuilt here).
 */
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

	enum ApplicationErrorCode { INVALID_PACKAGE_NAME, NON_MATCHING_UID, NOT_MARKET_MANAGED, CHECK_IN_PROGRESS, INVALID_PUBLIC_KEY, MISSING_PERMISSION }

	void allow();
	void dontAllow();
	void applicationError(ApplicationErrorCode errorCode);
}
