// Stand-in for Google Analytics' EasyTracker: counts started activities, sends nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker {

	private static EasyTracker instance;

	private int startedActivities;

	public static EasyTracker getInstance() {
		if (instance == null)
			instance = new EasyTracker();
		return instance;
	}

	public void activityStart(Activity activity) {
		startedActivities++;
	}

	public void activityStop(Activity activity) {
		startedActivities--;
	}

	/** Activities started and not yet stopped. */
	public int getStartedActivities() {
		return startedActivities;
	}
}
