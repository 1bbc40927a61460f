package com.quavavex.imagena;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.facebook.Request;
import com.quavavex.imagena.application.ImagenaApplication;
import com.quavavex.imagena.beans.User;
import com.quavavex.imagena.datamanager.DataManager;
import com.quavavex.imagena.service.ApiMethods;
import com.quavavex.stubs.mediastore.MediaStoreProvider;
import com.quavavex.stubserver.ImagenaStubServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Common ground of the tests: the stand-in web service on its own port (the app's settings point
 * at it), mounted external storage with the MediaStore stand-in, and helpers to drive the paused
 * main looper while the app's AsyncTasks run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static ImagenaStubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = ImagenaStubServer.start(0, new File("stubs/server/data"));
		pointAppAt(server.getPort());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Points the three base-URL settings at a port of this machine. */
	protected static void pointAppAt(int port) {
		String base = "http://localhost:" + port + "/";
		ApiMethods.serviceUrl = base + "ws/";
		ApiMethods.instagramUrl = base + "instagram/";
		Request.graphUrl = base + "graph/";
		ImagenaApplication.mCallbackUrl = ApiMethods.getCallbackUrl();
	}

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}

	protected static ImagenaApplication app() {
		return (ImagenaApplication) RuntimeEnvironment.getApplication();
	}

	/** Loads products and vouchers from the service into SQLite, as SplashScreen does. */
	protected static void loadCatalogue() {
		DataManager.getInstance().refreshDataFromWS(ApiMethods.getMaindata());
	}

	/** Registers a new user on the service and stores its session, as LoginActivity does. */
	protected static User logIn() {
		String email = UUID.randomUUID() + "@example.com";
		User user = ApiMethods.register("Ana", "Pérez", email, "clave1", "clave1");
		app().storeSession(user.getToken(), "imagena", "1", email, user.getName(), user.getLastName());
		return user;
	}

	/** Copies the server's sample pictures into a folder of external storage. */
	protected static File putPictures(String folder) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), folder);
		dir.mkdirs();
		for (File picture : new File("stubs/server/data/instagram").listFiles()) {
			Files.copy(picture.toPath(), new File(dir, picture.getName()).toPath());
		}
		return dir;
	}

	/** Builds and starts the activity the given one started last, as Android would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T startNext(Activity from, Class<T> expected) throws Exception {
		Intent next = waitFor(() -> shadowOf(from).getNextStartedActivity());
		org.junit.Assert.assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	/** Holds the app's AsyncTasks (run one at a time) until the returned latch is counted down. */
	protected static CountDownLatch holdBackgroundTasks() {
		CountDownLatch hold = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		return hold;
	}

	/** Lets the app's AsyncTasks queued so far finish, then runs what they posted to the main looper. */
	protected static void finishQueuedTasks() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the supplier gives a non-null, non-false value (20 s at most). */
	protected static <T> T waitFor(Supplier<T> value) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			T result = value.get();
			if (result != null && !Boolean.FALSE.equals(result)) {
				return result;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out waiting");
	}
}
