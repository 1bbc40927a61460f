// Stand-in for comScore's legacy static analytics API: com.comscore.analytics.comScore.
// Only the members the app calls; labels and the last view are kept in memory, nothing leaves the machine.
package com.comscore.analytics;

import android.content.Context;

import java.util.HashMap;

public class comScore {
	private static Context appContext;
	private static String customerC2, appName, publisherSecret;
	private static final HashMap<String, String> labels = new HashMap<String, String>();
	private static HashMap<String, String> lastView;
	private static boolean started;
	private static int foregroundCount;

	public static void setAppContext(Context context) {
		appContext = context;
	}

	public static void setCustomerC2(String c2) {
		customerC2 = c2;
	}

	public static void setAppName(String name) {
		appName = name;
	}

	public static void setPublisherSecret(String secret) {
		publisherSecret = secret;
	}

	public static synchronized void setLabel(String name, String value) {
		labels.put(name, value);
	}

	public static void start() {
		started = true;
	}

	public static synchronized void view(HashMap<String, String> viewLabels) {
		lastView = new HashMap<String, String>(labels);
		if (viewLabels != null) {
			lastView.putAll(viewLabels);
		}
	}

	public static synchronized void onEnterForeground() {
		foregroundCount++;
	}

	public static synchronized void onExitForeground() {
		if (foregroundCount > 0) {
			foregroundCount--;
		}
	}
}
