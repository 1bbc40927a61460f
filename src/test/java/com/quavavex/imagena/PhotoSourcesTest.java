/*
 * Walks from PhotoSourceActivity through each photo source to PhotoGridActivity: the device
 * gallery fragment with its album grid, Facebook sign-in and albums, and Instagram's recent
 * photos. Each test finds the fragment in source_container, clicks a cell, then checks the extras
 * of the grid it starts and how many cells that grid shows. setUp runs before each test, clearing
 * any Facebook session and loading the catalogue.
 */
package com.quavavex.imagena;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Session;
import com.quavavex.imagena.activities.PhotoGridActivity;
import com.quavavex.imagena.activities.PhotoSourceActivity;
import com.quavavex.imagena.beans.Album;
import com.quavavex.imagena.beans.Photo;
import com.quavavex.imagena.fragments.FacebookFragment;
import com.quavavex.imagena.fragments.GalleryFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13 to 16: the photo sources (device gallery, Facebook albums, Instagram) up to the photo grid. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoSourcesTest extends AppTestBase {

	@Before
	public void setUp() {
		// Clears any Facebook session left by an earlier test, so sign-in starts from signed out.
		Session.setActiveSession(null);
		loadCatalogue();
	}

	private static GridView grid(Activity activity) {
		return (GridView) activity.findViewById(R.id.gridview);
	}

	private static String cellTitle(GridView grid, int position) {
		// Builds a detached cell from the adapter and reads its title, which shows the album name
		// and then its photo count in parentheses.
		View cell = grid.getAdapter().getView(position, null, grid);
		return ((TextView) cell.findViewById(R.id.tv_title)).getText().toString();
	}

	@Test
	public void galleryShowsDeviceAlbumsAndOpensOne() throws Exception {
		putPictures("Viaje");
		PhotoSourceActivity source = Robolectric.buildActivity(PhotoSourceActivity.class).setup().get();
		// The gallery fragment is what the screen opens with.
		assertTrue(source.getSupportFragmentManager().findFragmentById(R.id.source_container) instanceof GalleryFragment);
		// The grid and its adapter appear only after the albums load, so both are polled for.
		GridView albums = waitFor(() -> grid(source) != null && grid(source).getAdapter() != null ? grid(source) : null);
		assertEquals(View.VISIBLE, albums.getVisibility());
		assertEquals(1, albums.getAdapter().getCount());
		assertEquals("Viaje(3)", cellTitle(albums, 0));
		View cell = albums.getAdapter().getView(0, null, albums);
		// The album cell shows a decoded thumbnail of one of its pictures.
		assertNotNull(((BitmapDrawable) ((ImageView) cell.findViewById(R.id.iv_thumb)).getDrawable()).getBitmap());

		albums.performItemClick(cell, 0, 0);
		// Opening an album passes its folder name in the carpeta extra, and the grid lists its
		// three photos.
		PhotoGridActivity photos = startNext(source, PhotoGridActivity.class);
		assertEquals("Viaje", photos.getIntent().getStringExtra("carpeta"));
		assertEquals(3, grid(photos).getAdapter().getCount());

		// Closed (or rotated away) while the albums still load: its progress dialog goes with it.
		CountDownLatch hold = holdBackgroundTasks();
		try {
			ActivityController<PhotoSourceActivity> closed = Robolectric.buildActivity(PhotoSourceActivity.class).setup();
			Dialog loading = ShadowDialog.getLatestDialog();
			assertTrue(loading.isShowing());
			closed.pause().stop().destroy();
			// The dialog must close during destroy, not when the load ends.
			assertFalse(loading.isShowing());
		} finally {
			hold.countDown();
		}
	}

	@Test
	public void facebookAlbumsAfterSignInOpenAlbumPhotos() throws Exception {
		ActivityController<PhotoSourceActivity> controller = Robolectric.buildActivity(PhotoSourceActivity.class).setup();
		PhotoSourceActivity source = controller.get();
		// The Facebook button swaps the container's fragment, which happens after the click
		// returns, hence the wait.
		source.findViewById(R.id.btn_facebook).performClick();
		waitFor(() -> source.getSupportFragmentManager().findFragmentById(R.id.source_container) instanceof FacebookFragment);
		FacebookFragment facebook = (FacebookFragment) source.getSupportFragmentManager().findFragmentById(R.id.source_container);
		facebook.getView().findViewById(R.id.buttonRequest).performClick();

		// Sign-in is started for a result with the Facebook SDK's default request code.
		ShadowActivity.IntentForResult signIn = shadowOf(source).getNextStartedActivityForResult();
		assertEquals(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, signIn.requestCode);
		shadowOf(source).getNextStartedActivity(); // the same sign-in start
		// The login screen is built from the captured intent, and its result is handed back by
		// hand below.
		Activity login = Robolectric.buildActivity(com.facebook.LoginActivity.class, signIn.intent).setup().get();
		login.findViewById(android.R.id.button1).performClick();
		Intent result = shadowOf(login).getResultIntent();
		controller.pause().stop();
		waitFor(() -> true);
		// As Android delivers it now: the screen starts again first, and its album loader finds the
		// session not yet open; then the sign-in result arrives, and the screen resumes.
		controller.restart();
		Thread.sleep(300); // the load runs on a thread of its own
		waitFor(() -> true);
		shadowOf(source).receiveResult(signIn.intent, Activity.RESULT_OK, result);
		controller.resume();

		// The albums load into the Facebook fragment's own grid, only after the session opens on
		// resume.
		GridView albums = (GridView) facebook.getView().findViewById(R.id.gridview);
		waitFor(() -> albums.getAdapter() != null && albums.getAdapter().getCount() == 2);
		assertEquals("Familia(2)", cellTitle(albums, 0));
		assertEquals("Vacaciones(2)", cellTitle(albums, 1));

		// Position 1 is Vacaciones. A null view is enough for the click.
		albums.performItemClick(null, 1, 0);
		PhotoGridActivity photos = startNext(source, PhotoGridActivity.class);
		Album album = (Album) photos.getIntent().getSerializableExtra("facebook");
		assertEquals(2, album.getPhotoList().size());
		// The album's photos point at the Graph stub, here album 2's first picture.
		assertTrue(album.getPhotoList().get(0).getSource().startsWith(com.facebook.Request.graphUrl + "2_1/picture"));
		assertEquals(2, grid(photos).getAdapter().getCount());
	}

	@Test
	public void instagramSignInOpensRecentPhotos() throws Exception {
		PhotoSourceActivity source = Robolectric.buildActivity(PhotoSourceActivity.class).setup().get();
		source.findViewById(R.id.btn_instagram).performClick();
		// Instagram sign-in leads straight to the grid, with the recent photos passed as an Album
		// in the instagram extra.
		PhotoGridActivity photos = startNext(source, PhotoGridActivity.class);
		ArrayList<Photo> list = ((Album) photos.getIntent().getSerializableExtra("instagram")).getPhotoList();
		assertEquals(3, list.size());
		assertEquals("atardecer.jpg", list.get(0).getPhotoName());
		// Each photo's source is the media path on the Instagram service address.
		assertEquals(com.quavavex.imagena.service.ApiMethods.instagramUrl + "media/atardecer.jpg", list.get(0).getSource());
		assertEquals(3, grid(photos).getAdapter().getCount());
		View cell = grid(photos).getAdapter().getView(0, null, grid(photos));
		ImageView thumb = (ImageView) cell.findViewById(R.id.iv_thumb);
		// The picture itself comes from the service (300x300).
		BitmapDrawable picture = waitFor(() -> (BitmapDrawable) thumb.getDrawable());
		// Equal sides show that the decoded picture is the square one the service sends.
		assertEquals(picture.getBitmap().getWidth(), picture.getBitmap().getHeight());
	}
}
