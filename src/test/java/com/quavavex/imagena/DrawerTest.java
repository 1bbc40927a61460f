/*
 * Checks the main screen's navigation drawer by tapping its rows the way a user would and reading
 * which activity each tap starts from the shadow of MainActivity. Row 4 is the login/logout row:
 * its label follows the session stored in the app's preferences, and tapping it while logged in
 * logs out instead of opening a screen.
 */
package com.quavavex.imagena;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavavex.imagena.activities.AboutActivity;
import com.quavavex.imagena.activities.HelpActivity;
import com.quavavex.imagena.activities.LoginActivity;
import com.quavavex.imagena.activities.MainActivity;
import com.quavavex.imagena.activities.TermsAndCondsActivity;
import com.quavavex.imagena.activities.VouchersListActivity;
import com.quavavex.imagena.cart.CartPreviewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the navigation drawer's rows; job 11: logout from it. */
public class DrawerTest extends AppTestBase {

	private static ListView drawer(MainActivity main) {
		return (ListView) main.findViewById(R.id.left_drawer);
	}

	/** The text row 4 (login / logout) shows. */
	private static String loginRow(MainActivity main) {
		// Builds row 4 from the adapter rather than reading a laid-out child, so the text matches
		// the adapter's current state.
		View row = drawer(main).getAdapter().getView(4, null, drawer(main));
		return ((TextView) row.findViewById(R.id.tv_drawer_text)).getText().toString();
	}

	/** Taps a row as the user does, and returns the class of the screen it started (or null). */
	private static String tap(MainActivity main, int position) {
		ListView list = drawer(main);
		// Passing the row's view, position and id lets the drawer's item-click listener run
		// exactly as it does for a real tap.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// Consumes the next started intent, so each call sees only what its own tap started.
		android.content.Intent next = shadowOf(main).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void sixRowsOpenTheirScreens() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Six rows, numbered 0 to 5 in the order tapped below.
		assertEquals(6, drawer(main).getAdapter().getCount());
		assertEquals(main.getString(R.string.imagena_open_session), loginRow(main));
		assertEquals(VouchersListActivity.class.getName(), tap(main, 0));
		assertEquals(CartPreviewActivity.class.getName(), tap(main, 1));
		assertEquals(HelpActivity.class.getName(), tap(main, 2));
		assertEquals(AboutActivity.class.getName(), tap(main, 3));
		assertEquals(LoginActivity.class.getName(), tap(main, 4));
		assertEquals(TermsAndCondsActivity.class.getName(), tap(main, 5));
	}

	@Test
	public void loginRowReadsCloseSessionWhileImagenaOrFacebookSessionIsStored() {
		// Both sources, "imagena" and "facebook", make the row read close session.
		app().storeSession("t1", "imagena", "1", "ana@example.com", "Ana", "Pérez");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(main.getString(R.string.imagena_close_session), loginRow(main));
		app().storeSession("t2", "facebook", "0", "ana@example.com", "Ana", "Pérez");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(main.getString(R.string.imagena_close_session), loginRow(main));
	}

	@Test
	public void logoutClearsSessionRelabelsAndToasts() {
		logIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// When logged in, tapping row 4 starts no screen.
		assertNull(tap(main, 4));
		SharedPreferences prefs = main.getSharedPreferences("Imagena_Preferences", 0);
		assertNull(prefs.getString("access_token", null));
		assertNull(prefs.getString("token_source", null));
		assertEquals(main.getString(R.string.imagena_open_session), loginRow(main));
		assertEquals(main.getString(R.string.session_close), ShadowToast.getTextOfLatestToast());
	}
}
