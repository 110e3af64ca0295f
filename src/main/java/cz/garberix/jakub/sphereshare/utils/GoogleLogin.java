/*
 * Keeps the signed-in session in static fields, stores the chosen account name in shared
 * preferences, and fetches an OAuth token for an account and scope through
 * GoogleAuthUtil.getToken.
 */
package cz.garberix.jakub.sphereshare.utils;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;

import cz.garberix.jakub.jkutils.JKUtils;
import cz.garberix.jakub.sphereshare.rest.SphereResponse;

import java.io.IOException;

public class GoogleLogin {

	/**
	 * Shared process-wide state that nothing in this class assigns; callers set and read it
	 * directly.
	 */
	public static String token;
	public static SphereResponse.User user;

	private static final String USER_PREF = "user";

	public static String getUserName(Context c) {
		return JKUtils.getPrefs(c).getString(USER_PREF, null);
	}

	public static void saveUserName(String username, Context c) {
		JKUtils.getPrefs(c).edit().putString(USER_PREF, username).commit();
	}

	public static void clearUserName(Context c) {
		JKUtils.getPrefs(c).edit().remove(USER_PREF).commit();
	}

	/**
	 * Returns the token on success, an empty string when a consent screen was launched, and null
	 * on any other auth failure; IOException passes through.
	 */
	public static String fetchToken(String email, String scope, Activity activity, int requestCode)
			throws IOException {
		try {
			return GoogleAuthUtil.getToken(activity, email, scope);
		} catch (GooglePlayServicesAvailabilityException playEx) {
			// Shows the status code and falls through to return null.
			JKUtils.croutonError(activity, playEx.getConnectionStatusCode());
		} catch (UserRecoverableAuthException userRecoverableException) {
			// The user's answer comes back through onActivityResult with requestCode.
			activity.startActivityForResult(userRecoverableException.getIntent(), requestCode);
			return "";
		} catch (GoogleAuthException fatalException) {
			// Some other type of unrecoverable exception has occurred.
			fatalException.printStackTrace();
		}
		return null;
	}
}
