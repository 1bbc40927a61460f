/*
 * Covers VouchersListActivity and VoucherDetailActivity: listing the vouchers with their
 * thumbnails, the quantity and total controls, and buying. For buying, it checks the redirect to
 * login without a valid session and the cart page shown in ImagenaDialog's WebView. Callback
 * addresses on that WebView are driven by hand to confirm the order and go home. Every test starts
 * from a loaded catalogue, and the detail screen is opened on the first voucher DataManager lists.
 */
package com.quavavex.imagena;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.quavavex.imagena.activities.LoginActivity;
import com.quavavex.imagena.activities.MainActivity;
import com.quavavex.imagena.activities.TermsAndCondsActivity;
import com.quavavex.imagena.activities.VoucherDetailActivity;
import com.quavavex.imagena.activities.VouchersListActivity;
import com.quavavex.imagena.application.ImagenaApplication;
import com.quavavex.imagena.beans.User;
import com.quavavex.imagena.beans.Voucher;
import com.quavavex.imagena.cart.ImagenaDialog;
import com.quavavex.imagena.datamanager.DataManager;
import com.quavavex.imagena.service.ApiMethods;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4 and 5: the voucher list and the voucher detail with its purchase. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VouchersTest extends AppTestBase {

	@Before
	public void catalogue() {
		loadCatalogue();
	}

	private VoucherDetailActivity openFirstVoucher() {
		// The first voucher of the loaded list is Voucher 50 copias, priced $99 in the stub.
		Voucher voucher = DataManager.getInstance().getVouchersList().get(0);
		Intent i = new Intent(app(), VoucherDetailActivity.class).putExtra("item", voucher);
		return Robolectric.buildActivity(VoucherDetailActivity.class, i).setup().get();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsVouchersAndOpensDetail() throws Exception {
		VouchersListActivity list = Robolectric.buildActivity(VouchersListActivity.class).setup().get();
		ListView lv = list.getListView();
		// The list fills in the background, so the test waits for all three vouchers.
		waitFor(() -> lv.getAdapter().getCount() == 3);
		// The spinner hides and the list shows once the vouchers are loaded.
		assertEquals(View.GONE, list.findViewById(R.id.pbLoading).getVisibility());
		assertEquals(View.VISIBLE, lv.getVisibility());

		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("Voucher 50 copias", text(row, R.id.tv_name));
		assertEquals("50 copias 10x15 a elección", text(row, R.id.tv_detail));
		ImageView thumb = (ImageView) row.findViewById(R.id.iv_voucher);
		// The thumbnail (oferta_azul.png, 480x240) comes from the service.
		BitmapDrawable d = waitFor(() -> (BitmapDrawable) thumb.getDrawable());
		// Width equal to twice the height matches the 480x240 picture.
		assertEquals(2 * d.getBitmap().getHeight(), d.getBitmap().getWidth());

		// Position 1 is Voucher fotolibro, passed to the detail screen in the item extra.
		lv.performItemClick(row, 1, 0);
		VoucherDetailActivity detail = startNext(list, VoucherDetailActivity.class);
		assertEquals("Voucher fotolibro", ((Voucher) detail.getIntent().getSerializableExtra("item")).getNombre());
		assertEquals("Voucher fotolibro", text(detail.getWindow().getDecorView(), R.id.tv_name));
	}

	@Test
	public void quantityNeverBelowOneAndTotalFollows() throws Exception {
		VoucherDetailActivity detail = openFirstVoucher();
		View root = detail.getWindow().getDecorView();
		// The total is the price times a quantity of 1: $99.0.
		assertEquals("$99.0", text(root, R.id.et_total));
		// Minus at 1 leaves the quantity at 1.
		root.findViewById(R.id.btn_minus).performClick();
		assertEquals("1", text(root, R.id.et_cant));
		assertEquals("$99.0", text(root, R.id.et_total));
		root.findViewById(R.id.btn_plus).performClick();
		root.findViewById(R.id.btn_plus).performClick();
		assertEquals("3", text(root, R.id.et_cant));
		// Two plus clicks give 3 × 99 = 297.
		assertEquals("$297.0", text(root, R.id.et_total));
		root.findViewById(R.id.btn_minus).performClick();
		// One minus click gives 2 × 99 = 198.
		assertEquals("$198.0", text(root, R.id.et_total));
		// An emptied field counts as none: minus and plus both give 1.
		for (int button : new int[] { R.id.btn_minus, R.id.btn_plus }) {
			((TextView) root.findViewById(R.id.et_cant)).setText("");
			root.findViewById(button).performClick();
			assertEquals("1", text(root, R.id.et_cant));
			assertEquals("$99.0", text(root, R.id.et_total));
		}

		root.findViewById(R.id.tv_terms).performClick();
		// The terms link opens the terms screen.
		startNext(detail, TermsAndCondsActivity.class);
	}

	@Test
	public void buyingWithAnEmptiedQuantityBuysOne() throws Exception {
		// Buying needs a signed-in session, so the test logs in first.
		User user = logIn();
		VoucherDetailActivity detail = openFirstVoucher();
		((TextView) detail.findViewById(R.id.et_cant)).setText("");
		// With the quantity field emptied, buying still sends a quantity of 1.
		detail.findViewById(R.id.btn_buy).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ImagenaDialog);
		String page = ApiMethods.streamToString(new URL(ApiMethods.getRedirectCart() + "?token=" + user.getToken()).openStream());
		// The service's cart for this token shows one voucher at $99.00.
		assertTrue(page, page.contains("Voucher 50 copias") && page.contains("Total: $99.00"));
	}

	@Test
	public void buyWithoutSessionOpensLogin() throws Exception {
		VoucherDetailActivity detail = openFirstVoucher();
		// Without a session, buying sends the user to login with a toast.
		detail.findViewById(R.id.btn_buy).performClick();
		startNext(detail, LoginActivity.class);
		assertEquals("Inicie sesión para comprar", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void buyWithSessionShowsCartPageAndFollowsItsLinks() throws Exception {
		User user = logIn();
		VoucherDetailActivity detail = openFirstVoucher();
		// One plus click sets the quantity to 2 before buying.
		detail.findViewById(R.id.btn_plus).performClick();
		detail.findViewById(R.id.btn_buy).performClick();
		ImagenaDialog dialog = waitFor(() -> ShadowDialog.getLatestDialog() instanceof ImagenaDialog
				? (ImagenaDialog) ShadowDialog.getLatestDialog() : null);
		assertTrue(dialog.isShowing());
		WebView web = (WebView) dialog.findViewById(R.id.wv_cart);
		String cartUrl = ApiMethods.getRedirectCart() + "?token=" + user.getToken();
		// The dialog's WebView loads the cart page for the user's token.
		assertEquals(cartUrl, shadowOf(web).getLastLoadedUrl());
		// The service holds the cart for the voucher: 2 × $99.
		String page = ApiMethods.streamToString(new URL(cartUrl).openStream());
		assertTrue(page, page.contains("Voucher 50 copias") && page.contains("Total: $198.00"));

		// "Confirmar pedido": the activity asks the cart page to confirm the order, behind a
		// progress dialog that goes away once the service has answered.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ImagenaApplication.mCallbackUrl + "complete?token=" + user.getToken());
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		waitFor(() -> !progress.isShowing());
		page = ApiMethods.streamToString(new URL(cartUrl).openStream());
		assertTrue(page, page.contains("Pedido confirmado"));
		// "Seguir comprando": back to the main screen, clearing the screens above it.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ImagenaApplication.mCallbackUrl + "home");
		// The home callback starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP and closes the cart
		// dialog.
		Intent home = shadowOf(detail).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void unknownTokenSendsToLogin() throws Exception {
		// Stores a session whose token the service has never issued.
		app().storeSession("token-inventado", "imagena", "1", "ana@example.com", "Ana", "Pérez");
		VoucherDetailActivity detail = openFirstVoucher();
		detail.findViewById(R.id.btn_buy).performClick();
		startNext(detail, LoginActivity.class);
		assertEquals("Inicie sesión para comprar", ShadowToast.getTextOfLatestToast());
		// The check marks the token invalid as well as sending the user to login.
		assertFalse(DataManager.getInstance().isTokenValid());
	}

	@Test
	public void sessionEndingAfterTheCheckShowsTokenExpired() throws Exception {
		// Here the token is valid when checked. It is the logout queued behind the check that ends
		// the session.
		User user = logIn();
		VoucherDetailActivity detail = openFirstVoucher();
		detail.findViewById(R.id.btn_buy).performClick();
		// Runs right after the token check (same serial executor): the session ends on the service.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> ApiMethods.logout(user.getToken()));
		waitFor(() -> "Su sesión expiró. Inicie sesión nuevamente".equals(ShadowToast.getTextOfLatestToast()));
		// After the expired-session toast, the stored access token is gone.
		assertFalse(app().hasAccessToken());
	}
}
