/*
 * Checks e-mail login as a user reaches it: main screen, drawer row 4, then the login screen. It
 * covers a successful login storing an "imagena" session, a wrong password shown as a toast with
 * the service's message, an unreachable service shown as a dialog, and the two links that open a
 * browser and registration. Accounts are registered through ApiMethods under random addresses, so
 * test runs do not clash.
 */
package com.quavavex.imagena;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavavex.imagena.activities.LoginActivity;
import com.quavavex.imagena.activities.MainActivity;
import com.quavavex.imagena.activities.RegisterActivity;
import com.quavavex.imagena.service.ApiMethods;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: e-mail login from the drawer's login row, its failures and its two links. */
public class LoginTest extends AppTestBase {
	/**
	 * Kept so that loginRow can read the drawer of the screen that opened the login.
	 */
	private MainActivity main;

	/** Opens the login screen as the user does: main screen, drawer, login row. */
	private LoginActivity openLogin() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// Row 4 opens the login screen only while no session is stored.
		drawer.performItemClick(drawer.getAdapter().getView(4, null, drawer), 4, 4);
		return startNext(main, LoginActivity.class);
	}

	private static void enter(LoginActivity login, String email, String pass) {
		((EditText) login.findViewById(R.id.et_user)).setText(email);
		((EditText) login.findViewById(R.id.et_pass)).setText(pass);
		login.findViewById(R.id.btn_login).performClick();
	}

	private String loginRow() {
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		return ((TextView) drawer.getAdapter().getView(4, null, drawer).findViewById(R.id.tv_drawer_text)).getText().toString();
	}

	@Test
	public void loginStoresImagenaSessionAndRelabelsDrawer() throws Exception {
		// A random address means each run registers an account that is new to the service.
		String email = UUID.randomUUID() + "@example.com";
		ApiMethods.register("Ana", "Pérez", email, "clave1", "clave1");
		LoginActivity login = openLogin();
		enter(login, email, "clave1");
		// The screen finishes only after a successful login.
		waitFor(login::isFinishing);
		SharedPreferences prefs = login.getSharedPreferences("Imagena_Preferences", 0);
		assertEquals("imagena", prefs.getString("token_source", null));
		assertTrue(ApiMethods.validateToken(prefs.getString("access_token", null)));
		assertEquals(email, prefs.getString("username", null));
		assertEquals(main.getString(R.string.imagena_close_session), loginRow());
		assertEquals(main.getString(R.string.session_open), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wrongPasswordToastsTheServiceMessage() throws Exception {
		String email = UUID.randomUUID() + "@example.com";
		ApiMethods.register("Ana", "Pérez", email, "clave1", "clave1");
		LoginActivity login = openLogin();
		enter(login, email, "otra");
		// Waits until any toast has been shown.
		waitFor(() -> ShadowToast.getTextOfLatestToast());
		// The service's own message is shown after the "Error, " prefix.
		assertEquals("Error, Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
		assertEquals(null, login.getSharedPreferences("Imagena_Preferences", 0).getString("access_token", null));
	}

	@Test
	public void unreachableServiceOffersExitOrRetry() throws Exception {
		LoginActivity login = openLogin();
		// Switched only after the login screen has opened, so only the login request itself fails.
		pointAppAt(1);
		try {
			enter(login, "ana@example.com", "clave1");
			AlertDialog dialog = waitFor(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
			assertEquals(login.getString(R.string.could_not_connect), shadowOf(dialog).getMessage().toString());
		} finally {
			pointAppAt(server.getPort());
		}
	}

	@Test
	public void forgotPasswordOpensBrowserAndNewUserOpensRegister() throws Exception {
		LoginActivity login = openLogin();
		login.findViewById(R.id.tv_forgot).performClick();
		// Read from the application because the browser intent is started as a new task.
		Intent browser = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().startsWith("https://"));
		assertTrue((browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		login.findViewById(R.id.tv_new_user).performClick();
		// The new-user link opens registration from the login screen itself.
		startNext(login, RegisterActivity.class);
	}
}
