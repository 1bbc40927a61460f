/*
 * Starts SplashScreen and follows it to MainActivity, checking what the start stored in the local
 * database. With the stub up, three products and three vouchers are stored. With the service
 * unreachable, nothing is stored but the main screen still opens.
 */
package com.quavavex.imagena;

import android.view.View;

import com.quavavex.imagena.activities.MainActivity;
import com.quavavex.imagena.activities.SplashScreen;
import com.quavavex.imagena.database.DatabaseManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/** Job 1: the start loads products and vouchers into SQLite and opens the main screen. */
public class StartTest extends AppTestBase {

	@Test
	public void splashLoadsCatalogueAndOpensMainScreen() throws Exception {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		MainActivity main = startNext(splash, MainActivity.class);
		// Three print products and three vouchers, as in the stub catalogue.
		assertEquals(3, DatabaseManager.getInstance().readProductCopia().size());
		assertEquals(3, DatabaseManager.getInstance().readProductVoucher().size());
		assertEquals(View.VISIBLE, main.findViewById(R.id.pager).getVisibility());
	}

	@Test
	public void splashOpensMainScreenWhenServiceIsDown() throws Exception {
		// Port 1 is expected to have no service, so the catalogue load fails.
		pointAppAt(1);
		try {
			SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
			startNext(splash, MainActivity.class);
			// No products are stored, yet the splash still moves on to the main screen.
			assertEquals(0, DatabaseManager.getInstance().readProductCopia().size());
		} finally {
			pointAppAt(server.getPort());
		}
	}
}
