// Stand-in for the Instagram OAuth helper library (br.com.dina.oauth.instagram.InstagramApp).
// No Instagram sign-in happens: authorize() makes a local token ("ig-" + UUID), stores it in the app's
// shared preferences and reports success on the main looper.
package br.com.dina.oauth.instagram;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class InstagramApp {
	private static final String PREFS = "Instagram_Preferences";
	private static final String TOKEN = "access_token";

	private final SharedPreferences prefs;
	private OAuthAuthenticationListener listener;

	public interface OAuthAuthenticationListener {
		void onSuccess();

		void onFail(String error);
	}

	public InstagramApp(Context context, String clientId, String clientSecret, String callbackUrl) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public void setListener(OAuthAuthenticationListener listener) {
		this.listener = listener;
	}

	public void authorize() {
		prefs.edit().putString(TOKEN, "ig-" + UUID.randomUUID()).commit();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onSuccess();
				}
			}
		});
	}

	public String getAccessToken() {
		return prefs.getString(TOKEN, null);
	}

	public boolean hasAccessToken() {
		return getAccessToken() != null;
	}
}
