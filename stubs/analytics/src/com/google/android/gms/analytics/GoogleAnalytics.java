// Stand-in for Google Analytics (Play Services Analytics v4): com.google.android.gms.analytics.GoogleAnalytics.
// Only the members the app calls; nothing is dispatched, nothing leaves the machine.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;
	private int localDispatchPeriod;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
		localDispatchPeriod = dispatchPeriodInSeconds;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
