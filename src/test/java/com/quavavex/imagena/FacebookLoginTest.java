/*
 * Runs the whole Facebook sign-in from the login screen: tapping the Facebook button starts the
 * SDK's login activity for a result, that activity is built and accepted, and its result is handed
 * back to LoginActivity. The test then waits for the stored session to show the Facebook source,
 * checks that the stored token is valid on the service, and checks that the drawer's login row now
 * reads close session.
 */
package com.quavavex.imagena;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.quavavex.imagena.activities.LoginActivity;
import com.quavavex.imagena.activities.MainActivity;
import com.quavavex.imagena.service.ApiMethods;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: Facebook login from the login screen logs in to the service with the Facebook user. */
public class FacebookLoginTest extends AppTestBase {

	@Before
	public void noFacebookSession() {
		// Clears any session a previous test left active, so tapping the button has to go through
		// sign-in.
		Session.setActiveSession(null);
	}

	@Test
	public void facebookSignInStoresFacebookSession() throws Exception {
		// Built first so that its drawer can be checked after the login screen finishes.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_fb_button).performClick();
		ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
		// The login screen must use the SDK's default request code for its result to be handled.
		assertEquals(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, signIn.requestCode);
		Activity facebook = Robolectric.buildActivity(com.facebook.LoginActivity.class, signIn.intent).setup().get();
		// button1 is the accept button on the SDK's login screen.
		facebook.findViewById(android.R.id.button1).performClick();
		Intent result = shadowOf(facebook).getResultIntent();
		// Delivers the SDK's answer to the login screen as the result of its request.
		shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, result);

		SharedPreferences prefs = login.getSharedPreferences("Imagena_Preferences", 0);
		// The service login happens off the main thread, so the test waits for the preference
		// instead of checking it at once.
		waitFor(() -> "facebook".equals(prefs.getString("token_source", null)));
		assertEquals("lucia.fernandez@example.com", prefs.getString("username", null)); // from /me
		assertTrue(ApiMethods.validateToken(prefs.getString("access_token", null)));
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// Row 4 is the login/logout row.
		TextView row = (TextView) drawer.getAdapter().getView(4, null, drawer).findViewById(R.id.tv_drawer_text);
		assertEquals(main.getString(R.string.imagena_close_session), row.getText().toString());
		waitFor(login::isFinishing);
	}
}
