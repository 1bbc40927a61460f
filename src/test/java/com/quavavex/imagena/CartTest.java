/*
 * Drives the cart screens through Robolectric: CartPreviewActivity's item list with per-item
 * amounts, the total and the empty view, and CartPhotosFragment with its copy buttons, remove
 * marks and photo deletion. Every test loads the catalogue first, and most then put gallery
 * pictures in the cart with addToCart, open the activity and wait for the rows before checking
 * them.
 */
package com.quavavex.imagena;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavavex.imagena.beans.Photo;
import com.quavavex.imagena.cart.CartPhotosFragment;
import com.quavavex.imagena.cart.CartPreviewActivity;
import com.quavavex.imagena.datamanager.DataManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 19 (cart list) and 20 (a cart item's photos). */
public class CartTest extends CartTestBase {

	/**
	 * Builds the cart activity and runs the main looper until its list shows the given number of
	 * items.
	 */
	private CartPreviewActivity openCart(int items) throws Exception {
		CartPreviewActivity cart = Robolectric.buildActivity(CartPreviewActivity.class).setup().get();
		waitFor(() -> ((ListView) cart.findViewById(android.R.id.list)).getCount() == items);
		return cart;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void cartListShowsItemsAndTotalAndOpensAnItemsPhotos() throws Exception {
		loadCatalogue();
		File dir = putPictures("Fotos");
		addToCart("Copia 10x15", 1, new File(dir, "atardecer.jpg"), new File(dir, "ciudad.jpg"));
		addToCart("Copia 13x18", 2, new File(dir, "flores.png"));
		ActivityController<CartPreviewActivity> controller = Robolectric.buildActivity(CartPreviewActivity.class).setup();
		CartPreviewActivity cart = controller.get();
		waitFor(() -> ((ListView) cart.findViewById(android.R.id.list)).getCount() == 2);

		ListView list = cart.findViewById(android.R.id.list);
		assertEquals("Copia 10x15", text(row(list, 0), R.id.tv_item_name));
		// With one copy per photo, "Copia 10x15" shows 2 × 2.50 = $5.00 and "Copia 13x18" shows
		// $3.90; the total 8.9 is written without the trailing zero the item amounts keep.
		assertEquals("2 fotos - $5.00", text(row(list, 0), R.id.tv_amount));
		assertEquals("1 foto - $3.90", text(row(list, 1), R.id.tv_amount));
		assertEquals("$8.9", ((TextView) cart.findViewById(R.id.et_total)).getText().toString());
		assertEquals(View.GONE, cart.findViewById(R.id.emptyLay).getVisibility());

		shadowOf(list).performItemClick(0);
		CartPhotosFragment photos = photosScreen(cart, 2);
		// A photo row is named after the file at the photo's path, which is the copy addToCart
		// made in CartFolder.
		assertEquals(new File(((Photo) photos.getListAdapter().getItem(0)).getPath()).getName(),
				text(row(photos.getListView(), 0), R.id.tv_item_name));

		// Recreated from saved state with the static item gone, as after the process was killed.
		CartPhotosFragment.cartItem = null;
		// Both photos must still be listed after recreate, so the fragment cannot depend on the
		// static item alone.
		photosScreen(controller.recreate().get(), 2);
	}

	@Test
	public void emptyCartShowsTheEmptyView() throws Exception {
		loadCatalogue();
		CartPreviewActivity cart = Robolectric.buildActivity(CartPreviewActivity.class).setup().get();
		waitFor(() -> cart.findViewById(R.id.emptyLay).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, cart.findViewById(R.id.listLay).getVisibility());
		// With nothing in the cart, btn_login is disabled as well.
		assertFalse(cart.findViewById(R.id.btn_login).isEnabled());
	}

	@Test
	public void copiesAreSavedAndDeletingTheLastPhotoGoesBackToTheEmptiedList() throws Exception {
		loadCatalogue();
		File dir = putPictures("Fotos");
		addToCart("Copia 10x15", 1, new File(dir, "atardecer.jpg"), new File(dir, "ciudad.jpg"));
		CartPreviewActivity cart = openCart(1);
		shadowOf((ListView) cart.findViewById(android.R.id.list)).performItemClick(0);
		ListView photos = photosScreen(cart, 2).getListView();

		// Two plus clicks and one minus take 1 to 2 copies, and the stored row already holds 2.
		row(photos, 0).findViewById(R.id.btn_plus).performClick();
		row(photos, 0).findViewById(R.id.btn_plus).performClick();
		row(photos, 0).findViewById(R.id.btn_minus).performClick();
		assertEquals("2", text(row(photos, 0), R.id.et_cant));
		long rowId = ((Photo) photos.getAdapter().getItem(0)).getRowId();
		assertEquals(2, storedPhoto(rowId).getAmount());

		// The remove mark belongs to the photo: a row the list recycles for another photo drops it.
		shadowOf(photos).performItemClick(0);
		View marked = row(photos, 0);
		assertEquals(View.VISIBLE, marked.findViewById(R.id.iv_remove_photo_check).getVisibility());
		// Binding position 1 into the marked view must hide the mark, and binding position 0 back
		// must show it again.
		photos.getAdapter().getView(1, marked, photos);
		assertEquals(View.GONE, marked.findViewById(R.id.iv_remove_photo_check).getVisibility());
		photos.getAdapter().getView(0, marked, photos);
		assertEquals(View.VISIBLE, marked.findViewById(R.id.iv_remove_photo_check).getVisibility());

		// Each pass removes the first remaining photo: its mark is shown if not yet visible,
		// clicked, and the dialog's positive button confirms.
		for (int left = 2; left > 0; left--) {
			Photo photo = (Photo) photos.getAdapter().getItem(0);
			if (row(photos, 0).findViewById(R.id.iv_remove_photo_check).getVisibility() != View.VISIBLE) {
				shadowOf(photos).performItemClick(0); // shows the row's remove mark
			}
			row(photos, 0).findViewById(R.id.iv_remove_photo_check).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling runs what the deletion posted to the main looper before the toast, file and
			// row are checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Foto eliminada", ShadowToast.getTextOfLatestToast());
			assertFalse(new File(photo.getPath()).exists());
			assertEquals(null, storedPhoto(photo.getRowId()));
			// Reset so the next pass gets the new dialog, not this one.
			ShadowAlertDialog.reset();
		}
		// After the last photo the cart returns to its list, now empty, with no fragment left on
		// the back stack and no item stored.
		waitFor(() -> cart.findViewById(R.id.emptyLay).getVisibility() == View.VISIBLE);
		assertEquals(0, cart.getSupportFragmentManager().getBackStackEntryCount());
		assertTrue(DataManager.getInstance().getCartItemList().isEmpty());
	}

	/**
	 * Finds a "Copia 10x15" photo row by its row id, or null once that row is deleted.
	 */
	private static Photo storedPhoto(long rowId) {
		ArrayList<Photo> stored = DataManager.getInstance().getCartItemPhotoList("Copia 10x15");
		for (Photo p : stored) {
			if (p.getRowId() == rowId) {
				return p;
			}
		}
		return null;
	}
}
