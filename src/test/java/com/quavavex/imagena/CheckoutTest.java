/*
 * Drives the cart checkout end to end: each test fills the cart, logs in where needed, taps buy,
 * and then checks the upload grid, the upload notification, the dialogs and what the service holds
 * afterwards. Before each test a loopback HttpServer is placed between the app and the test
 * server, and it forwards every request unchanged. Requests whose path ends in /upload first go
 * through the beforeChunk hook with a running chunk index, which lets a test hold a chunk on the
 * release latch, change the photo file, throw, or answer with a refusal instead. After each test
 * the latch is opened, the proxy stops and the app points back at the server itself.
 */
package com.quavavex.imagena;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavavex.imagena.activities.LoginActivity;
import com.quavavex.imagena.activities.MainActivity;
import com.quavavex.imagena.application.ImagenaApplication;
import com.quavavex.imagena.beans.Photo;
import com.quavavex.imagena.beans.User;
import com.quavavex.imagena.cart.CartPreviewActivity;
import com.quavavex.imagena.cart.CartUploaderFragment;
import com.quavavex.imagena.cart.ImagenaDialog;
import com.quavavex.imagena.datamanager.DataManager;
import com.quavavex.imagena.service.ApiMethods;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntConsumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 21: buying the cart (token check, chunked upload, cart on the service, cart page) and its
 * failures. Native graphics, so the upload grid's thumbnails decode and its cells are filled in.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckoutTest extends CartTestBase {

	/** Passes the app's requests on to the stand-in service; a test can act before an upload chunk goes on. */
	private HttpServer proxy;
	/**
	 * Counts upload requests that reach the proxy. The count is taken before the hook runs, so
	 * refused chunks and chunks whose hook throws are counted too.
	 */
	private final AtomicInteger chunks = new AtomicInteger();
	/**
	 * Runs on a proxy handler thread with the zero-based index of each upload request; by default
	 * it does nothing. It is volatile because tests replace it from the test thread while handler
	 * threads read it.
	 */
	private volatile IntConsumer beforeChunk = n -> { };
	/** When set, the service's refusal that the next upload chunk gets instead of going on. */
	private volatile String refusal;
	/**
	 * One-shot gate: once it is opened, any later held chunk passes straight through. stopProxy
	 * opens it so that no handler thread is left waiting.
	 */
	private final CountDownLatch release = new CountDownLatch(1);

	@Before
	public void startProxy() throws Exception {
		// Cleared so that the later assertion that checkout marks the token valid cannot pass on
		// state left by an earlier test.
		DataManager.getInstance().setTokenValid(false);
		// Port 0 lets the system pick a free port, and binding to loopback keeps the proxy local;
		// a backlog of 0 means the system default.
		proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A cached pool is used so that a handler blocked on the release latch does not stop other
		// requests from being served.
		proxy.setExecutor(Executors.newCachedThreadPool());
		proxy.createContext("/", ex -> {
			// The body is read up front so it can be forwarded after the hook has run; an empty
			// array means no body is sent on.
			byte[] body = ex.getRequestBody().readAllBytes();
			if (ex.getRequestURI().getPath().endsWith("/upload")) {
				// If the hook throws, the handler ends without sending a response, so the app's
				// request fails as a connection failure (aLostConnectionOffersRetry relies on
				// this).
				beforeChunk.accept(chunks.getAndIncrement());
				if (refusal != null) {
					// The refusal is cleared right after it is read, so only one upload gets it.
					// It goes back with status 200 and never reaches the server.
					byte[] answer = refusal.getBytes("UTF-8");
					refusal = null;
					ex.sendResponseHeaders(200, answer.length);
					ex.getResponseBody().write(answer);
					ex.close();
					return;
				}
			}
			// Keeps the same path and query string, changing only the port, to reach the server.
			HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.getPort() + ex.getRequestURI()).openConnection();
			c.setRequestMethod(ex.getRequestMethod());
			// Content-Type is the only request header copied across.
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null) {
				c.setRequestProperty("Content-Type", type);
			}
			// Output is turned on only when there is a body, because turning it on makes
			// HttpURLConnection send a GET as a POST.
			if (body.length > 0) {
				c.setDoOutput(true);
				c.getOutputStream().write(body);
			}
			// getInputStream throws for a status of 400 or more, so the error stream is read
			// instead; this passes the service's error bodies back to the app.
			InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
			byte[] answer = in.readAllBytes();
			ex.getResponseHeaders().set("Content-Type", c.getContentType());
			// A length of -1 tells HttpServer there is no body, while 0 would mean a chunked body
			// of any length. For example, an empty answer is sent as -1.
			ex.sendResponseHeaders(c.getResponseCode(), answer.length == 0 ? -1 : answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		proxy.start();
		// Sends the app's requests to the proxy's port for the rest of the test.
		pointAppAt(proxy.getAddress().getPort());
	}

	@After
	public void stopProxy() {
		// Opened first so that any handler held in holdChunk can return before the proxy stops.
		release.countDown();
		proxy.stop(0);
		pointAppAt(server.getPort());
	}

	/** Holds upload chunk n (counted from 0) until release opens; the latch returned opens when it arrives. */
	private CountDownLatch holdChunk(int held) {
		CountDownLatch arrived = new CountDownLatch(1);
		// Replaces the hook, so every chunk other than the held one goes on without waiting.
		beforeChunk = n -> {
			if (n == held) {
				arrived.countDown();
				try {
					// Blocks this handler thread; until it returns, the app's upload of this chunk
					// gets no response.
					release.await();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		};
		return arrived;
	}

	/** A JPEG of exactly three 300 KB upload chunks: a picture followed by random bytes, which decoders skip. */
	private static File bigPhoto(File dir) throws Exception {
		// 3 × 300 × 1024 = 921,600 bytes, which splits into exactly three 300 KB chunks.
		byte[] bytes = new byte[3 * 300 * 1024];
		// A fixed seed gives the same bytes on every run.
		new Random(7).nextBytes(bytes);
		byte[] picture = Files.readAllBytes(new File(dir, "atardecer.jpg").toPath());
		// The picture file must be smaller than 921,600 bytes, or arraycopy throws.
		System.arraycopy(picture, 0, bytes, 0, picture.length);
		File big = new File(dir, "grande.jpg");
		Files.write(big.toPath(), bytes);
		return big;
	}

	private CartPreviewActivity openCartAndBuy() throws Exception {
		return buy(Robolectric.buildActivity(CartPreviewActivity.class).setup().get());
	}

	private CartPreviewActivity buy(CartPreviewActivity cart) throws Exception {
		// Waits until the cart list has rows before tapping btn_login, which starts the purchase.
		waitFor(() -> ((ListView) cart.findViewById(android.R.id.list)).getCount() > 0);
		cart.findViewById(R.id.btn_login).performClick();
		return cart;
	}

	private static CartUploaderFragment uploader(CartPreviewActivity cart) {
		// Returns null once the fragment has been removed; the tests use that null to see that an
		// upload was stopped.
		return (CartUploaderFragment) cart.getSupportFragmentManager().findFragmentByTag(CartUploaderFragment.TAG);
	}

	private static AlertDialog dialogSaying(int message) throws Exception {
		String text = app().getString(message);
		// Polls until the latest alert dialog is showing with exactly this text. A dialog showing
		// any other message is ignored.
		return waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && text.equals(shadowOf(d).getMessage().toString()) ? d : null;
		});
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs the tasks that the click posted to the main looper, so the dialog's effects have
		// happened before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Notification notification() {
		// The upload's notification is the one with id 1.
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	/** True when every photo of the item has the id the service gave it (stored after its upload). */
	private static boolean uploaded(String item) {
		return DataManager.getInstance().checkAllPhotosUploaded(item);
	}

	@Test
	public void buyingWithoutSessionOpensLogin() throws Exception {
		loadCatalogue();
		addToCart("Copia 10x15", 1, new File(putPictures("Fotos"), "flores.png"));
		CartPreviewActivity cart = openCartAndBuy();
		// With no session, buying shows this toast and then starts LoginActivity.
		assertEquals("Inicie sesión para comprar", ShadowToast.getTextOfLatestToast());
		startNext(cart, LoginActivity.class);
	}

	@Test
	public void checkoutUploadsInChunksCreatesTheCartAndShowsItsPage() throws Exception {
		loadCatalogue();
		File dir = putPictures("Fotos");
		addToCart("Copia 10x15", 1, bigPhoto(dir), new File(dir, "flores.png"));
		User user = logIn();
		// Index 1 is the second chunk of the big photo, which is the first photo of the item.
		CountDownLatch held = holdChunk(1);
		CartPreviewActivity cart = openCartAndBuy();
		// Takes the fragment only once the held chunk has reached the proxy, so the screen is
		// checked mid-upload.
		CartUploaderFragment upload = waitFor(() -> held.getCount() == 0 ? uploader(cart) : null);

		// second chunk of the first photo on its way: 2 of 3 chunks sent, photo 1 of 2
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = upload.getView().findViewById(R.id.gridview);
		// 2 of 3 chunks is 66.67%, and the label reads 66%, so the percentage is cut down rather
		// than rounded.
		assertEquals("66%", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.percentLbl)).getText().toString());
		assertEquals("Foto 1 de 2", shadowOf(notification()).getContentText());
		// 50 is photo 1 of 2, not the chunk share of 66.
		assertEquals(50, shadowOf(notification()).getProgress());

		cart.onBackPressed();
		// The negative button on the cancel question keeps the upload going, so the held chunk is
		// then released.
		click(dialogSaying(R.string.dialog_cancel_buyPhotons), DialogInterface.BUTTON_NEGATIVE);
		release.countDown();
		waitFor(() -> upload.getView().findViewById(R.id.btn_calculate).isEnabled());
		assertTrue(DataManager.getInstance().isTokenValid());
		assertEquals(4, chunks.get()); // 3 chunks of the big photo, 1 of the small one
		assertTrue(uploaded("Copia 10x15"));
		assertEquals("Subida terminada", shadowOf(notification()).getContentTitle());

		// Fetches the service's cart page directly with the user's token, to check that checkout
		// created the cart there.
		String page = new String(new URL(ApiMethods.getRedirectCart() + "?token=" + user.getToken()).openStream().readAllBytes(), "UTF-8");
		assertTrue(page, page.contains("<td>Copia 10x15</td><td>2</td><td>2</td>") && page.contains("Total: $5.00"));

		// Once the upload has finished, btn_calculate opens an ImagenaDialog whose WebView loads
		// the same cart page.
		upload.getView().findViewById(R.id.btn_calculate).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ImagenaDialog && dialog.isShowing());
		WebView web = (WebView) dialog.findViewById(R.id.wv_cart);
		assertEquals(ApiMethods.getRedirectCart() + "?token=" + user.getToken(), shadowOf(web).getLastLoadedUrl());

		// "Confirmar pedido": the order is confirmed on the service and the ordered photos leave the cart.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ImagenaApplication.mCallbackUrl + "complete?token=" + user.getToken());
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		waitFor(() -> !progress.isShowing());
		assertFalse(dialog.isShowing());
		page = new String(new URL(ApiMethods.getRedirectCart() + "?token=" + user.getToken()).openStream().readAllBytes(), "UTF-8");
		assertTrue(page, page.contains("Pedido confirmado"));
		assertTrue(DataManager.getInstance().getCartItemList().isEmpty());
		assertTrue(DataManager.getInstance().getCartItemPhotoList("%").isEmpty());
		// The copies of the photos kept in CartFolder are removed along with the cart rows.
		assertEquals(0, new File(app().getExternalFilesDir(null), "CartFolder").list().length);
	}

	@Test
	public void aPhotoThatFailsIsOfferedForReupload() throws Exception {
		loadCatalogue();
		File dir = putPictures("Fotos");
		addToCart("Copia 10x15", 1, bigPhoto(dir), new File(dir, "flores.png"));
		// The big photo is index 0 of the item and flores.png is index 1, the order in which
		// addToCart received them.
		Photo big = DataManager.getInstance().getCartItemPhotoList("Copia 10x15").get(0);
		logIn();
		Photo small = DataManager.getInstance().getCartItemPhotoList("Copia 10x15").get(1);
		// the photo file changes after its first chunk: the next chunks carry another checksum (111);
		// the small photo's one chunk is refused as malformed (109)
		beforeChunk = n -> {
			if (n == 0) {
				// Overwrites the first byte of the big photo after its chunk 0 has gone out.
				try (RandomAccessFile file = new RandomAccessFile(big.getPath(), "rw")) {
					file.write(1);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			} else if (n == 3) {
				refusal = "{\"codigo\":109,\"mensaje\":\"Datos de subida incompletos o mal formados\"}";
			}
		};
		CartPreviewActivity cart = openCartAndBuy();
		// Both photos fail, and the error dialog appears once the upload pass has ended.
		AlertDialog failed = dialogSaying(R.string.dialog_error_upld);
		assertTrue(ShadowToast.showedToast("Error al transferir la foto " + big.getPhotoName()));
		assertTrue(ShadowToast.showedToast("Error al transferir la foto " + small.getPhotoName()));
		assertEquals("Subida incompleta", shadowOf(notification()).getContentTitle());
		assertFalse(uploaded("Copia 10x15"));

		// The positive button uploads the failed photos again; the changed file now uploads
		// cleanly.
		click(failed, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> uploader(cart).getView().findViewById(R.id.btn_calculate).isEnabled());
		assertTrue(uploaded("Copia 10x15"));
	}

	@Test
	public void leavingDuringTheUploadStopsIt() throws Exception {
		loadCatalogue();
		File dir = putPictures("Fotos");
		addToCart("Copia 10x15", 1, new File(dir, "flores.png"), bigPhoto(dir), new File(dir, "ciudad.jpg"));
		logIn();
		// flores.png is index 0 and the big photo is 1 to 3, so index 3 is its last chunk.
		CountDownLatch held = holdChunk(3); // the last chunk of the big photo, the second one
		CartPreviewActivity cart = openCartAndBuy();
		waitFor(() -> held.getCount() == 0);
		cart.onBackPressed();
		// Here the positive button leaves the screen and stops the upload.
		click(dialogSaying(R.string.dialog_cancel_buyPhotons), DialogInterface.BUTTON_POSITIVE);
		assertTrue(cart.isFinishing());
		assertEquals(null, uploader(cart));
		release.countDown();
		finishQueuedTasks();
		// 1 chunk of flores.png plus 3 of the big photo; ciudad.jpg would have been the fifth.
		assertEquals(4, chunks.get()); // the third photo never went
		assertFalse(uploaded("Copia 10x15"));
	}

	@Test
	public void aTokenRejectedMidwayResetsTheSession() throws Exception {
		loadCatalogue();
		File dir = putPictures("Fotos");
		addToCart("Copia 10x15", 1, bigPhoto(dir));
		User user = logIn();
		beforeChunk = n -> {
			// The token is logged out on the service while chunk 1 is on its way, so the service
			// refuses the upload that carries it.
			if (n == 1) {
				ApiMethods.logout(user.getToken());
			}
		};
		// Opened from the main screen's menu so that the drawer's relabelling after the reset can
		// be checked.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.item_cart);
		CartPreviewActivity cart = buy(startNext(main, CartPreviewActivity.class));
		waitFor(() -> ShadowToast.showedToast("Su sesión expiró. Inicie sesión nuevamente"));
		waitFor(() -> uploader(cart) == null);
		assertFalse(app().hasAccessToken());
		ListView drawer = main.findViewById(R.id.left_drawer);
		// The drawer has 6 rows, and the login row is second from the end (position 4).
		assertEquals("Iniciar sesión", drawer.getAdapter().getItem(drawer.getCount() - 2));
	}

	@Test
	public void aLostConnectionOffersRetry() throws Exception {
		loadCatalogue();
		addToCart("Copia 10x15", 1, new File(putPictures("Fotos"), "flores.png"));
		logIn();
		beforeChunk = n -> {
			// Every upload request throws, so none gets a response.
			throw new RuntimeException("sin conexión");
		};
		CartPreviewActivity cart = openCartAndBuy();
		AlertDialog lost = dialogSaying(R.string.could_not_connect);
		assertTrue(ShadowToast.showedToast("Se agotó el tiempo de espera de la conexión"));

		// The hook is reset before the retry so that the next attempt goes through.
		beforeChunk = n -> { };
		// In this dialog the negative button is the one that retries the upload.
		click(lost, DialogInterface.BUTTON_NEGATIVE);
		waitFor(() -> uploader(cart).getView().findViewById(R.id.btn_calculate).isEnabled());
		assertTrue(uploaded("Copia 10x15"));
	}
}
