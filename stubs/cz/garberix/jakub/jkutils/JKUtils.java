// Stand-in for the maker's jkutils library (not served): prefs, online check, croutons, first run, changelog, dp.
package cz.garberix.jakub.jkutils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class JKUtils {

	private static final String PREF_CHANGELOG = "jkutils_changelog_version";
	private static final String PREF_FIRST_TIME = "jkutils_first_time_done";

	public interface FirstTimeListener {
		void onFirstTime();
	}

	public static SharedPreferences getPrefs(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c);
	}

	public static boolean isOnline(Context c) {
		NetworkInfo info = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void croutonError(Activity a, int resId) {
		Crouton.makeText(a, resId, Style.ALERT).show();
	}

	public static void croutonError(Activity a, String text) {
		Crouton.makeText(a, text, Style.ALERT).show();
	}

	public static void croutonSuccess(Activity a, int resId) {
		Crouton.makeText(a, resId, Style.CONFIRM).show();
	}

	public static void croutonSuccess(Activity a, String text) {
		Crouton.makeText(a, text, Style.CONFIRM).show();
	}

	/** True once for each versionCode of the app. */
	public static boolean showChangelog(Context c) {
		int version;
		try {
			version = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		SharedPreferences prefs = getPrefs(c);
		if (prefs.getInt(PREF_CHANGELOG, -1) == version)
			return false;
		prefs.edit().putInt(PREF_CHANGELOG, version).commit();
		return true;
	}

	/** Calls the listener once per install. */
	public static void checkFirstTime(Context c, FirstTimeListener listener) {
		SharedPreferences prefs = getPrefs(c);
		if (!prefs.getBoolean(PREF_FIRST_TIME, false)) {
			prefs.edit().putBoolean(PREF_FIRST_TIME, true).commit();
			listener.onFirstTime();
		}
	}

	public static int dpToPx(Context c, int dp) {
		return Math.round(dp * c.getResources().getDisplayMetrics().density);
	}

	public static void logError(String message) {
		Log.e("jkutils", message);
	}
}
