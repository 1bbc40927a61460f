/*
 * Drives MainActivity under Robolectric against the stub service kept by the base class, and
 * checks four things: the featured-voucher ViewPager, the empty and loading placeholders, the
 * connection-failure dialog, and where its buttons and cart menu item lead. Most tests call
 * loadCatalogue before building the activity, because the activity reads whatever was loaded
 * before setup. Tests that point the app at another port restore server's port in a finally block,
 * so later tests still reach the shared stub.
 */
package com.quavavex.imagena;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.quavavex.imagena.activities.MainActivity;
import com.quavavex.imagena.activities.PhotoSourceActivity;
import com.quavavex.imagena.activities.VouchersListActivity;
import com.quavavex.imagena.cart.CartPreviewActivity;
import com.quavavex.stubserver.ImagenaStubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: the main screen's slider of featured vouchers, its loading and its buttons. */
public class MainScreenTest extends AppTestBase {
	/**
	 * JUnit gives each test a new folder and deletes it afterwards, so the rewritten catalogue
	 * cannot reach another test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static ViewPager pager(MainActivity main) {
		return (ViewPager) main.findViewById(R.id.pager);
	}

	private static int pages(MainActivity main) {
		// A pager with no adapter counts as zero pages. This lets the loading test assert an empty
		// slider before data arrives, instead of failing on null.
		return pager(main).getAdapter() == null ? 0 : pager(main).getAdapter().getCount();
	}

	@Test
	public void featuredVouchersFillSliderWithTheirImages() throws Exception {
		loadCatalogue(); // two of the three vouchers are featured (S)
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.VISIBLE, pager(main).getVisibility());
		// One page per featured voucher in the stub catalogue.
		assertEquals(2, pages(main));
		// The slide view and its picture both arrive asynchronously. The test waits first for the
		// view, then for its drawable, so it does not read the image before it is downloaded.
		ImageView slide = waitFor(() -> (ImageView) pager(main).findViewById(R.id.iv_slider));
		waitFor(() -> slide.getDrawable() != null);
	}

	@Test
	public void noFeaturedVoucherShowsEmptySlider() throws Exception {
		File data = tmp.newFolder("data");
		// Reads the stub catalogue as UTF-8 text so a plain string replace can rewrite it.
		String catalogue = new String(Files.readAllBytes(new File("stubs/server/data/catalogo.txt").toPath()), StandardCharsets.UTF_8);
		// Turns every featured flag off. The copy keeps the same rows, but no voucher is featured.
		Files.write(new File(data, "catalogo.txt").toPath(), catalogue.replace(";voucher;S;", ";voucher;N;").getBytes(StandardCharsets.UTF_8));
		// Port 0 lets the stub choose a free port, which is read back with getPort.
		ImagenaStubServer other = ImagenaStubServer.start(0, data);
		try {
			pointAppAt(other.getPort());
			loadCatalogue();
		} finally {
			other.stop();
			pointAppAt(server.getPort());
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With nothing featured, the placeholder takes the pager's place.
		assertEquals(View.VISIBLE, main.findViewById(R.id.emptyVoucher).getVisibility());
		assertEquals(View.GONE, pager(main).getVisibility());
	}

	@Test
	public void withNothingCachedTheLoaderFillsSlider() throws Exception {
		// Holds the app's background tasks until the screen is built, so the data arrives after onCreate.
		CountDownLatch hold = holdBackgroundTasks();
		MainActivity main;
		try {
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
			// No pages yet, because the held tasks have not delivered the catalogue.
			assertEquals(0, pages(main));
			// While loading: the progress bar, not the empty slider.
			assertEquals(View.VISIBLE, main.findViewById(R.id.pbLoading).getVisibility());
			assertEquals(View.GONE, main.findViewById(R.id.emptyVoucher).getVisibility());
		} finally {
			// Released in finally, so a failed assertion cannot leave background work blocked for
			// the waits that follow.
			hold.countDown();
		}
		// Once released, the loader fills both featured pages without rebuilding the screen.
		waitFor(() -> pages(main) == 2);
		assertEquals(View.VISIBLE, pager(main).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.emptyVoucher).getVisibility());
	}

	@Test
	public void serviceDownOffersExitOrRetryAndRetryLoads() throws Exception {
		// Points the app at port 1, where the test expects no service, so the load fails and the
		// activity shows its connection dialog.
		pointAppAt(1);
		MainActivity main;
		AlertDialog dialog;
		try {
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
			// The dialog comes from background work, so the test polls for it instead of reading
			// it right after setup.
			dialog = waitFor(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			// The port is restored before Retry is pressed, so the second attempt reaches the
			// stub.
			pointAppAt(server.getPort());
		}
		// The message and the exit label come from string resources, so the test does not depend
		// on translations.
		assertEquals(main.getString(R.string.could_not_connect), shadowOf(dialog).getMessage().toString());
		assertEquals(main.getString(R.string.exit), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Reintentar
		// The retried load fills the same two pages a normal start would.
		waitFor(() -> pages(main) == 2);
	}

	@Test
	public void buttonsAndCartMenuOpenTheirScreens() throws Exception {
		loadCatalogue();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.photos_button).performClick();
		assertEquals(PhotoSourceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.vouchers_button).performClick();
		assertEquals(VouchersListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// A true return means the activity handled the cart item itself. The intent it started is
		// then checked like the buttons' intents.
		assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.item_cart)));
		assertEquals(CartPreviewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
