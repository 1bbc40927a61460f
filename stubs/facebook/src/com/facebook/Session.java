// Stand-in for the Facebook Android SDK 3.x: com.facebook.Session (with Builder, OpenRequest, StatusCallback).
// Sign-in is not rebuilt: openForRead starts the stand-in sign-in activity com.facebook.LoginActivity for
// result (request code DEFAULT_AUTHORIZE_ACTIVITY_CODE) and onActivityResult opens the session with the
// locally made token it returns. State changes and callbacks run synchronously on the calling thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Session {
	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
	static final String TOKEN_KEY = "com.facebook.Session.token";
	private static volatile Session activeSession;

	private final String applicationId;
	private volatile SessionState state = SessionState.CREATED;
	private volatile String accessToken;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	private Session(String applicationId) {
		if (applicationId == null) {
			throw new IllegalStateException("Session: no application id (set it or declare meta-data com.facebook.sdk.ApplicationId)");
		}
		this.applicationId = applicationId;
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class Builder {
		private final Context context;
		private String applicationId;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(applicationId != null ? applicationId : manifestApplicationId(context));
		}
	}

	public static final class OpenRequest {
		final Activity activity;
		final Fragment fragment;
		StatusCallback callback;
		List<String> permissions;

		public OpenRequest(Activity activity) {
			this.activity = activity;
			this.fragment = null;
		}

		public OpenRequest(Fragment fragment) {
			this.activity = fragment.getActivity();
			this.fragment = fragment;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}

		public OpenRequest setPermissions(String... permissions) {
			return setPermissions(Arrays.asList(permissions));
		}
	}

	/** Reads meta-data com.facebook.sdk.ApplicationId from the manifest; null when absent. */
	static String manifestApplicationId(Context context) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			Object id = metaData == null ? null : metaData.get("com.facebook.sdk.ApplicationId");
			return id == null ? null : id.toString();
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		// The previous active session is left as it is and no broadcast is sent; the SDK closes
		// the old session and sends active-session broadcasts.
		activeSession = session;
	}

	/**
	 * Makes a new session (manifest application id), sets it active and opens it for read. When the
	 * active session is already open its token is taken over without UI, as the SDK's token cache
	 * would; otherwise, with allowLoginUI, the sign-in activity is started.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session previous = activeSession;
		Session session = new Builder(activity).build();
		if (previous != null && previous.isOpened()) {
			session.accessToken = previous.accessToken;
			session.state = SessionState.CREATED_TOKEN_LOADED;
		}
		if (session.state == SessionState.CREATED_TOKEN_LOADED || allowLoginUI) {
			setActiveSession(session);
			session.openForRead(new OpenRequest(activity).setCallback(callback));
			return session;
		}
		return null;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session != null && bundle != null && session.isOpened()) {
			// Only the token of an open session is stored, under TOKEN_KEY; the SDK saves the
			// whole serialized session whatever its state.
			bundle.putString(TOKEN_KEY, session.accessToken);
		}
	}

	/** Session restored by UiLifecycleHelper from a token saved with saveSession. */
	static Session restoreSession(Context context, Bundle bundle) {
		String token = bundle == null ? null : bundle.getString(TOKEN_KEY);
		if (token == null) {
			return null;
		}
		Session session = new Builder(context).build();
		session.accessToken = token;
		session.state = SessionState.OPENED;
		return session;
	}

	public final SessionState getState() {
		return state;
	}

	public final boolean isOpened() {
		return state.isOpened();
	}

	public final boolean isClosed() {
		return state.isClosed();
	}

	public final String getAccessToken() {
		return accessToken;
	}

	public final void openForRead(OpenRequest openRequest) {
		if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED) {
			throw new UnsupportedOperationException("Session: an attempt was made to open a session that is " + state + ".");
		}
		if (openRequest != null) {
			addCallback(openRequest.callback);
		}
		if (state == SessionState.CREATED_TOKEN_LOADED) {
			setState(SessionState.OPENED, null);
			return;
		}
		if (openRequest == null || openRequest.activity == null) {
			throw new IllegalArgumentException("Session: openForRead needs an OpenRequest with an Activity or a Fragment");
		}
		setState(SessionState.OPENING, null);
		Intent intent = new Intent(openRequest.activity, LoginActivity.class);
		if (openRequest.fragment != null) {
			openRequest.fragment.startActivityForResult(intent, DEFAULT_AUTHORIZE_ACTIVITY_CODE);
		} else {
			openRequest.activity.startActivityForResult(intent, DEFAULT_AUTHORIZE_ACTIVITY_CODE);
		}
	}

	/** Completes the sign-in started by openForRead; true when the result was this session's. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || state != SessionState.OPENING) {
			return false;
		}
		String token = data == null ? null : data.getStringExtra("access_token");
		if (resultCode == Activity.RESULT_OK && token != null) {
			accessToken = token;
			setState(SessionState.OPENED, null);
		} else {
			setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Inicio de sesión con Facebook cancelado"));
		}
		return true;
	}

	public final void closeAndClearTokenInformation() {
		// Only the in-memory token is dropped; the SDK also clears its token cache and the
		// Facebook cookies.
		accessToken = null;
		if (!state.isClosed()) {
			setState(SessionState.CLOSED, null);
		}
	}

	public final void addCallback(StatusCallback callback) {
		synchronized (callbacks) {
			if (callback != null && !callbacks.contains(callback)) {
				callbacks.add(callback);
			}
		}
	}

	public final void removeCallback(StatusCallback callback) {
		synchronized (callbacks) {
			callbacks.remove(callback);
		}
	}

	private void setState(SessionState newState, Exception exception) {
		state = newState;
		List<StatusCallback> copy;
		synchronized (callbacks) {
			copy = new ArrayList<StatusCallback>(callbacks);
		}
		for (StatusCallback callback : copy) {
			callback.call(this, newState, exception);
		}
	}
}
