/*
 * Exercises PhotoGridActivity and the screens it leads to. It covers choosing photos from a device
 * or Instagram album, storing them as cart items in the local database, cropping one through
 * PhotoEditActivity and CropImage, and sharing a media-store image into CartPreviewActivity. Each
 * test builds activities, drives clicks and menu items through Robolectric shadows, then polls the
 * database with storedItem, because copies to the cart are made in the background. Native graphics
 * mode makes the widths and heights checked here real decoded sizes. The cell helper is also used
 * by PhotoRulesTest.
 */
package com.quavavex.imagena;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.quavavex.imagena.activities.PhotoEditActivity;
import com.quavavex.imagena.activities.PhotoGridActivity;
import com.quavavex.imagena.beans.Album;
import com.quavavex.imagena.beans.CartSizeItem;
import com.quavavex.imagena.beans.Photo;
import com.quavavex.imagena.cart.CartPreviewActivity;
import com.quavavex.imagena.database.DatabaseManager;
import com.quavavex.imagena.datamanager.DataManager;
import com.quavavex.stubserver.ImagenaStubServer;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import eu.janmuller.android.simplecropimage.CropImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 17, 18 and 22: the photo grid and its cart, the crop, and an image shared into the app. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoGridTest extends AppTestBase {

	/** Opens the grid on a device album, as GalleryFragment does. */
	static PhotoGridActivity openAlbum(String folder) throws Exception {
		// The catalogue goes in first so the size spinner has products when the grid builds.
		loadCatalogue();
		// Puts the album's pictures on the device before the grid lists the folder named in the
		// carpeta extra.
		putPictures(folder);
		Intent i = new Intent(app(), PhotoGridActivity.class).putExtra("carpeta", folder);
		PhotoGridActivity grid = Robolectric.buildActivity(PhotoGridActivity.class, i).setup().get();
		// Waits until PhotoGridActivity sets its static photoGridMenu flag, so tests can use the
		// menu right away.
		waitFor(() -> PhotoGridActivity.photoGridMenu);
		return grid;
	}

	static View cell(PhotoGridActivity activity, int position, int id) {
		// The device-album grid is the GridView the other helpers use as well.
		GridView grid = (GridView) activity.findViewById(R.id.gridview);
		// Asks the adapter for a fresh view of that position instead of reading a laid-out child.
		// Tests then click this detached view, so they rely on the listeners getView attaches.
		return grid.getAdapter().getView(position, null, grid).findViewById(id);
	}

	/** The intent as another activity gets it on a device: its extras are copies. */
	static Intent parcelled(Intent intent) {
		// Round-trips the intent through a Parcel, as happens when an intent goes to another
		// activity on a device.
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// Rewinds to position 0 after writing. Without this, the read would start past the written
		// data.
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		// The parcel is recycled only after the copy has been fully read out.
		parcel.recycle();
		return copy;
	}

	/** Waits for the cart item of that name to be stored with that many photos. */
	static CartSizeItem storedItem(String name, int photos) throws Exception {
		// Polls the stored cart items. Returning null means no match yet, and the first match ends
		// the wait.
		return waitFor(() -> {
			for (CartSizeItem item : DatabaseManager.getInstance().readCartSizeItem()) {
				// Matching on the photo count too skips earlier states of the same item. For
				// example, Copia 10x15 holding one photo is not returned when two are expected.
				if (item.getItemName().equals(name) && item.getPhotoList().size() == photos) {
					return item;
				}
			}
			return null;
		});
	}

	@Test
	public void selectedPhotosGoIntoTheCart() throws Exception {
		PhotoGridActivity grid = openAlbum("Viaje");
		Spinner sizes = (Spinner) grid.findViewById(R.id.spinner1);
		// The stub catalogue has three print sizes, and the title starts on the first one.
		assertEquals(3, sizes.getAdapter().getCount());
		assertEquals("Copia 10x15", grid.getTitle().toString());
		sizes.setSelection(1);
		// The title follows the spinner only after its listener runs, hence the wait.
		waitFor(() -> "Copia 13x18".equals(grid.getTitle().toString()));

		// Selecting cells 0, 1 and 2 sets the title to 3 selected.
		for (int p = 0; p < 3; p++) {
			cell(grid, p, R.id.iv_thumb).performClick();
		}
		assertEquals("3 Seleccionadas", grid.getTitle().toString());
		// Clicking a selected cell again deselects it: 3 becomes 2.
		cell(grid, 1, R.id.iv_thumb).performClick();
		assertEquals("2 Seleccionadas", grid.getTitle().toString());

		// Adds the two selected photos under the size chosen at that moment.
		shadowOf(grid).clickMenuItem(R.id.add);
		CartSizeItem item = storedItem("Copia 13x18", 2);
		File cartFolder = new File(grid.getExternalFilesDir(null), PhotoGridActivity.TEMP_FOLDER_NAME);
		for (Photo photo : item.getPhotoList()) {
			assertEquals(2, photo.getProductId()); // Copia 13x18's id in the catalogue
			File copy = new File(photo.getPath());
			// Every photo's path is a copy inside the app's cart folder, byte for byte equal to
			// its source.
			assertEquals(cartFolder, copy.getParentFile());
			assertTrue(FileUtils.contentEquals(new File(photo.getSource()), copy));
		}

		shadowOf(grid).clickMenuItem(R.id.add);
		// The selection is cleared after adding, so a second add with nothing chosen only shows
		// this toast.
		assertEquals("No seleccionó ninguna foto", ShadowToast.getTextOfLatestToast());
		// A new selection moved to another size takes that size's product id.
		cell(grid, 2, R.id.iv_thumb).performClick();
		// The size changes after the cell is selected, and the stored product id follows the size
		// in force when the photos are added.
		sizes.setSelection(2);
		waitFor(() -> "Copia 15x20".equals(grid.getTitle().toString()));
		shadowOf(grid).clickMenuItem(R.id.add);
		for (Photo photo : storedItem("Copia 15x20", 1).getPhotoList()) {
			// 3 is Copia 15x20's id in the stub catalogue.
			assertEquals(3, photo.getProductId());
		}
		shadowOf(grid).clickMenuItem(R.id.cart);
		// The cart menu item opens the cart preview.
		assertEquals(CartPreviewActivity.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void photosThatCannotBeSavedStayOutOfTheCart() throws Exception {
		// Listed by the service, which is gone when they are added: none can be downloaded.
		loadCatalogue();
		// A second stub over the same data. It is stopped before the grid adds, so the album
		// fetched while it ran lists addresses on a server that no longer answers.
		ImagenaStubServer gone = ImagenaStubServer.start(0, new File("stubs/server/data"));
		Album instagram;
		try {
			pointAppAt(gone.getPort());
			instagram = DataManager.getInstance().getPhotoListFromInstagram("token");
		} finally {
			gone.stop();
			pointAppAt(server.getPort());
		}
		PhotoGridActivity remote = Robolectric.buildActivity(PhotoGridActivity.class,
				new Intent(app(), PhotoGridActivity.class).putExtra("instagram", instagram)).setup().get();
		cell(remote, 0, R.id.iv_thumb).performClick();
		shadowOf(remote).clickMenuItem(R.id.add);
		// Adding runs behind a progress dialog. Once it closes, every download has failed and the
		// cart is still empty.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(DatabaseManager.getInstance().readCartSizeItem().isEmpty());

		// A device photo deleted after the grid listed it.
		PhotoGridActivity grid = openAlbum("Viaje");
		List<Photo> listed = DataManager.getInstance().getPhotoListFromDeviceAlbum("Viaje", app());
		cell(grid, 0, R.id.iv_thumb).performClick();
		cell(grid, 1, R.id.iv_thumb).performClick();
		// Deleting the second source after the grid listed it makes only that copy fail.
		assertTrue(new File(listed.get(1).getSource()).delete());
		shadowOf(grid).clickMenuItem(R.id.add);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		List<Photo> stored = storedItem("Copia 10x15", 1).getPhotoList();
		// The stored photo is the first one, and its copy matches that source.
		assertEquals(listed.get(0).getSource(), stored.get(0).getSource());
		assertTrue(FileUtils.contentEquals(new File(listed.get(0).getSource()), new File(stored.get(0).getPath())));
	}

	@Test
	public void croppedPhotoIsStoredCropped() throws Exception {
		PhotoGridActivity grid = openAlbum("Viaje");
		// A long click opens the editor for a result instead of toggling the selection.
		cell(grid, 0, R.id.iv_thumb).performLongClick();
		ShadowActivity.IntentForResult edit = shadowOf(grid).getNextStartedActivityForResult();
		assertEquals(PhotoEditActivity.class.getName(), edit.intent.getComponent().getClassName());
		// The editor gets a parcelled copy of the intent, so it shares no objects with the grid's
		// intent, as on a device.
		Activity editor = Robolectric.buildActivity(PhotoEditActivity.class, parcelled(edit.intent)).setup().get();
		ShadowActivity.IntentForResult crop = shadowOf(editor).getNextStartedActivityForResult();
		// Robolectric does not pass results between built activities. The test builds the crop
		// screen from the editor's intent and hands the crop result back with receiveResult.
		Activity cropper = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
		cropper.findViewById(android.R.id.button1).performClick();
		shadowOf(editor).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
		// After the crop result arrives, the editor finishes and returns the position it was
		// opened for.
		assertTrue(editor.isFinishing());
		Intent back = shadowOf(editor).getResultIntent();
		assertEquals(0, back.getIntExtra("position", -1));
		// The grid receives the editor's result and marks cell 0 as cropped.
		shadowOf(grid).receiveResult(edit.intent, Activity.RESULT_OK, back);
		assertEquals(View.VISIBLE, cell(grid, 0, R.id.cropped_check).getVisibility());

		cell(grid, 0, R.id.iv_thumb).performClick();
		shadowOf(grid).clickMenuItem(R.id.add);
		Photo stored = storedItem("Copia 10x15", 1).getPhotoList().get(0);
		assertTrue(stored.isCropped());
		// The cropped photo, like a plain one, is copied into the cart folder.
		assertEquals(new File(grid.getExternalFilesDir(null), PhotoGridActivity.TEMP_FOLDER_NAME), new File(stored.getPath()).getParentFile());
		// The 300x300 square counts as landscape, so the 10x15 crop is 3:2.
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(stored.getPath(), size);
		// 300 wide and 300 × 2/3 = 200 high.
		assertEquals(300, size.outWidth);
		assertEquals(200, size.outHeight);
		// The editor's temporary crop file is gone once the cart copy exists.
		assertTrue(!new File(back.getStringExtra("savedFilePath")).exists());

		// In the cart list the crop is a thumbnail: its shorter side near 92 px, not the full 200.
		CartPreviewActivity cart = Robolectric.buildActivity(CartPreviewActivity.class).setup().get();
		// The cart preview lists items in android.R.id.list, and one row is expected for the
		// single stored item.
		ListView items = cart.findViewById(android.R.id.list);
		waitFor(() -> items.getCount() == 1);
		ImageView thumb = (ImageView) CartTestBase.row(items, 0).findViewById(R.id.iv_photo);
		// Both sides are halved from 300x200 to 150x100, which keeps the 3:2 shape.
		assertEquals(150, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
		assertEquals(100, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getHeight());
	}

	/** The media store address of a picture, as the gallery shares it. */
	private static Uri inMediaStore(String name) {
		// Finds the row whose DATA path ends in /name. The picture must already be indexed, so
		// putPictures has to run first.
		Cursor c = app().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + " like ?", new String[] { "%/" + name }, null);
		c.moveToFirst();
		// Builds the content address from the row's _id, the form a gallery shares.
		Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(c.getLong(0)));
		c.close();
		return uri;
	}

	@Test
	public void sharedImageGoesIntoTenByFifteen() throws Exception {
		// The pictures go into a Compartidas folder, which the share's stored source is then
		// compared against.
		File folder = putPictures("Compartidas");
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, inMediaStore("ciudad.jpg"));
		CartPreviewActivity preview = Robolectric.buildActivity(CartPreviewActivity.class, send).setup().get();

		// The shared picture is stored as a 10x15 item, with its source in the gallery folder and
		// its path pointing at an existing file.
		List<Photo> photos = storedItem("Copia 10x15", 1).getPhotoList();
		assertEquals(new File(folder, "ciudad.jpg").getPath(), photos.get(0).getSource());
		assertTrue(new File(photos.get(0).getPath()).isFile());
		// The preview shows its items fragment once the share has been handled.
		waitFor(() -> preview.getSupportFragmentManager().findFragmentById(R.id.items_fragment_container));

		// A file address, not the media store's, matches no gallery photo: nothing more is stored.
		send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(folder, "flores.png")));
		Robolectric.buildActivity(CartPreviewActivity.class, send).setup();
		// Runs the queued background work first, so the count of one below is checked after the
		// second share has been handled.
		finishQueuedTasks();
		storedItem("Copia 10x15", 1);

		// Shared while the app goes to the background: stored, and the cart shows on return.
		send.putExtra(Intent.EXTRA_STREAM, inMediaStore("flores.png"));
		// The latch keeps the share's background work from running until the activity is paused,
		// saved and stopped.
		CountDownLatch hold = holdBackgroundTasks();
		ActivityController<CartPreviewActivity> later;
		try {
			later = Robolectric.buildActivity(CartPreviewActivity.class, send).setup();
			later.pause().saveInstanceState(new Bundle()).stop();
		} finally {
			hold.countDown();
		}
		// The second picture is stored while the activity is stopped, which brings the item to two
		// photos.
		storedItem("Copia 10x15", 2);
		// Restarting and resuming must then show the items fragment.
		later.restart().resume();
		waitFor(() -> later.get().getSupportFragmentManager().findFragmentById(R.id.items_fragment_container));
	}
}
