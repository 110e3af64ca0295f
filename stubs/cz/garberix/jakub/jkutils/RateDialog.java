// Stand-in for the maker's jkutils rate-the-app dialog: asks after enough launches and days.
package cz.garberix.jakub.jkutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;

public class RateDialog {

	private static final String PREF_COUNT = "jkutils_rate_launches";
	private static final String PREF_FIRST = "jkutils_rate_first_launch";
	private static final String PREF_NEVER = "jkutils_rate_never";

	/** Counts this launch; once there are enough launches and days since the first, asks to rate. */
	public static void checkRate(final Activity activity, int launches, int days, String rateNow, String never,
			String notNow, int layout) {
		final SharedPreferences prefs = JKUtils.getPrefs(activity);
		if (prefs.getBoolean(PREF_NEVER, false))
			return;
		long now = System.currentTimeMillis();
		long first = prefs.getLong(PREF_FIRST, now);
		int count = prefs.getInt(PREF_COUNT, 0) + 1;
		prefs.edit().putInt(PREF_COUNT, count).putLong(PREF_FIRST, first).commit();
		if (count < launches || now - first < days * 24L * 60 * 60 * 1000)
			return;
		new AlertDialog.Builder(activity)
				.setView(LayoutInflater.from(activity).inflate(layout, null))
				.setPositiveButton(rateNow, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(PREF_NEVER, true).commit();
						try {
							activity.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" + activity.getPackageName())));
						} catch (ActivityNotFoundException e) {
						}
					}
				})
				.setNegativeButton(never, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(PREF_NEVER, true).commit();
					}
				})
				.setNeutralButton(notNow, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putInt(PREF_COUNT, 0).putLong(PREF_FIRST, System.currentTimeMillis()).commit();
					}
				})
				.show();
	}
}
