// Stand-in for Google Play services' ConnectionResult: a status code.
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {

	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	public static final int SERVICE_DISABLED = 3;
	public static final int INTERNAL_ERROR = 8;

	private final int errorCode;

	/**
	 * Drops the pending intent, which Play services keeps for hasResolution.
	 */
	public ConnectionResult(int errorCode, PendingIntent pendingIntent) {
		this.errorCode = errorCode;
	}

	public boolean isSuccess() {
		return errorCode == SUCCESS;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
