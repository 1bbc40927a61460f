/*
 * Launcher of the app under Robolectric (the host's part only): starts the stand-in web service,
 * points the app's settings at it, puts a few pictures in the emulated external storage and
 * registers the MediaStore stand-in, then launches SplashScreen as Android would and shows what
 * the main screen holds. Run: mvn test -Dtest=ImagenaLauncher -Dsurefire.failIfNoSpecifiedTests=false
 * (add -Dimagena.server=off to launch with the service down).
 */
package com.quavavex.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.Request;
import com.quavavex.imagena.activities.MainActivity;
import com.quavavex.imagena.activities.SplashScreen;
import com.quavavex.imagena.beans.Voucher;
import com.quavavex.imagena.service.ApiMethods;
import com.quavavex.stubs.mediastore.MediaStoreProvider;
import com.quavavex.stubserver.ImagenaStubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.Supplier;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ImagenaLauncher {
	private static ImagenaStubServer server;

	@BeforeClass
	public static void startService() throws Exception {
		int port;
		if ("off".equals(System.getProperty("imagena.server"))) {
			try (ServerSocket free = new ServerSocket(0)) {
				port = free.getLocalPort();
			}
		} else {
			server = ImagenaStubServer.start(0, new File("stubs/server/data"));
			port = server.getPort();
		}
		String base = "http://localhost:" + port + "/";
		ApiMethods.serviceUrl = base + "ws/";
		ApiMethods.instagramUrl = base + "instagram/";
		Request.graphUrl = base + "graph/";
	}

	@AfterClass
	public static void stopService() {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void launch() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File camera = new File(Environment.getExternalStorageDirectory(), "Camara");
		camera.mkdirs();
		for (File picture : new File("stubs/server/data/instagram").listFiles()) {
			Files.copy(picture.toPath(), new File(camera, picture.getName()).toPath());
		}
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");

		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		Intent next = waitFor(() -> shadowOf(splash).getNextStartedActivity());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		waitFor(() -> main.findViewById(com.quavavex.imagena.R.id.pbLoading).getVisibility() != View.VISIBLE
				|| ShadowAlertDialog.getLatestAlertDialog() != null ? Boolean.TRUE : null);

		System.out.println("== " + main.getTitle() + " ==");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Diálogo: " + shadowOf(dialog).getMessage() + " ["
					+ dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
					+ dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
		} else {
			for (Voucher voucher : MainActivity.voucherWithFeaturedItemList) {
				System.out.println("Slider: " + voucher.getNombre() + " - " + voucher.getNombreDesc()
						+ " (" + voucher.getImagenSlider() + ")");
			}
			print(main.findViewById(com.quavavex.imagena.R.id.content_frame));
		}
		View root = main.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Captura: " + png.getAbsolutePath());
	}

	/** Prints the visible texts and buttons of the screen. */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		} else if (view.isClickable() && view.getContentDescription() != null) {
			System.out.println("Botón: " + view.getContentDescription());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** Runs the paused main looper until the supplier gives a value (20 s at most). */
	private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			T result = value.get();
			if (result != null) {
				return result;
			}
			Thread.sleep(10);
		}
		throw new IllegalStateException("The app did not reach the main screen");
	}
}
