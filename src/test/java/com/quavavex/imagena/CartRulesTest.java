/*
 * Checks the cart rules through DataManager and DatabaseManager against SQLite, and through
 * CartPreviewActivity on screen: exact-name item lookups, deletion that drops an emptied item,
 * updating an item with an extra photo, prices that count copies, the total, and a copy counter
 * that stays at one or more. Each test fills the cart with addToCart from pictures copied into
 * external storage.
 */
package com.quavavex.imagena;

import android.widget.ListView;
import android.widget.TextView;

import com.quavavex.imagena.beans.CartSizeItem;
import com.quavavex.imagena.beans.Photo;
import com.quavavex.imagena.cart.CartPreviewActivity;
import com.quavavex.imagena.database.DatabaseManager;
import com.quavavex.imagena.datamanager.DataManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules of the cart: its SQLite queries, prices and totals, and the copy count. */
public class CartRulesTest extends CartTestBase {

	@Test
	public void cartQueriesMatchItemNamesExactlyAndDeletePhotoDropsTheEmptiedItem() throws Exception {
		File dir = putPictures("Fotos");
		addToCart("Copia 10x15", 1, new File(dir, "atardecer.jpg"), new File(dir, "ciudad.jpg"));
		addToCart("Copia 13x18", 2, new File(dir, "flores.png"));
		DatabaseManager db = DatabaseManager.getInstance();

		// The assertions expect items in insertion order, so index 0 is "Copia 10x15" with its two
		// photos.
		ArrayList<CartSizeItem> items = db.readCartSizeItem();
		assertEquals(2, items.size());
		assertEquals(2, items.get(0).getPhotoList().size());
		assertEquals(1, items.get(1).getPhotoList().size());
		assertTrue(db.readCartItemIfExists("Copia 10x15"));
		// Names match case-sensitively, and "%" and "_" get no wildcard meaning: "Copia 1%" finds
		// nothing and "Copia 1_x15" counts 0 photos, though as LIKE patterns both would match
		// "Copia 10x15".
		assertFalse(db.readCartItemIfExists("copia 10x15"));
		assertFalse(db.readCartItemIfExists("Copia 1%"));
		assertEquals(2, db.readCartItemPhotosAmountIfExists("Copia 10x15"));
		assertEquals(0, db.readCartItemPhotosAmountIfExists("Copia 1_x15"));

		Photo first = items.get(0).getPhotoList().get(0);
		// Deleting one of two photos leaves the other and keeps the item; deleting that last one
		// removes the item row too.
		DataManager.getInstance().deletePhoto(first.getRowId(), "Copia 10x15");
		assertEquals(items.get(0).getPhotoList().get(1).getRowId(), db.readPhoto("Copia 10x15").get(0).getRowId());
		assertEquals(1, db.readPhoto("Copia 10x15").size());
		assertTrue(db.readCartItemIfExists("Copia 10x15"));
		DataManager.getInstance().deletePhoto(items.get(0).getPhotoList().get(1).getRowId(), "Copia 10x15");
		assertFalse(db.readCartItemIfExists("Copia 10x15"));

		// An item read back by name, given one more photo flagged for update and its new count.
		CartSizeItem item = DataManager.getInstance().getCartItem("Copia 13x18");
		assertEquals("Copia 13x18", item.getItemName());
		assertEquals(1, item.getPhotosAmount());
		// The single stored photo is changed and appended; after the update a second photo row is
		// expected, with the new crop flag and copy count and the product id 2 it was first stored
		// with.
		Photo more = db.readPhoto("Copia 13x18").get(0);
		more.setCropped(true);
		more.setAmount(3);
		more.setToUpdate(true);
		item.getPhotoList().add(more);
		item.setPhotosAmount(2);
		DataManager.getInstance().updateCartItemInDataBase(item);
		assertEquals(2, db.readCartItemPhotosAmountIfExists("Copia 13x18"));
		Photo stored = db.readPhoto("Copia 13x18").get(1);
		assertTrue(stored.isCropped());
		assertEquals(3, stored.getAmount());
		assertEquals(2, stored.getProductId());
	}

	@Test
	public void itemPriceCountsCopiesAndTheTotalAddsTheItems() throws Exception {
		loadCatalogue();
		File dir = putPictures("Fotos");
		addToCart("Copia 10x15", 1, new File(dir, "atardecer.jpg"), new File(dir, "ciudad.jpg"));
		addToCart("Copia 13x18", 2, new File(dir, "flores.png"));
		// Expected amounts: "Copia 10x15" at 2.50 a copy gives (3 + 1) × 2.50 = $10.00, "Copia
		// 13x18" gives 2 × 3.90 = $7.80, and the total is 17.8.
		setCopies("Copia 10x15", 3);
		setCopies("Copia 13x18", 2);

		CartPreviewActivity cart = Robolectric.buildActivity(CartPreviewActivity.class).setup().get();
		ListView list = cart.findViewById(android.R.id.list);
		waitFor(() -> list.getCount() == 2);
		assertEquals("2 fotos - $10.00", ((TextView) row(list, 0).findViewById(R.id.tv_amount)).getText().toString());
		assertEquals("1 foto - $7.80", ((TextView) row(list, 1).findViewById(R.id.tv_amount)).getText().toString());
		assertEquals("$17.8", ((TextView) cart.findViewById(R.id.et_total)).getText().toString());
	}

	/** Stores a number of copies for the first photo of an item, as the −/+ buttons do. */
	private static void setCopies(String item, int copies) {
		// The row is written back by row id under the item name, so the screen opened later reads
		// the new amount.
		Photo photo = DataManager.getInstance().getCartItemPhotoList(item).get(0);
		photo.setAmount(copies);
		DataManager.getInstance().updatePhotoImagenaIdInDataBase(photo, photo.getRowId(), item);
	}

	@Test
	public void copiesNeverGoBelowOne() throws Exception {
		loadCatalogue();
		File dir = putPictures("Fotos");
		addToCart("Copia 10x15", 1, new File(dir, "flores.png"));
		CartPreviewActivity cart = Robolectric.buildActivity(CartPreviewActivity.class).setup().get();
		ListView items = cart.findViewById(android.R.id.list);
		waitFor(() -> items.getCount() == 1);
		shadowOf(items).performItemClick(0);
		ListView photos = photosScreen(cart, 1).getListView();
		// Plus takes 1 to 2, the first minus back to 1, and the second minus leaves 1; the stored
		// amount must match the field.
		row(photos, 0).findViewById(R.id.btn_plus).performClick();
		row(photos, 0).findViewById(R.id.btn_minus).performClick();
		row(photos, 0).findViewById(R.id.btn_minus).performClick();
		assertEquals("1", ((TextView) row(photos, 0).findViewById(R.id.et_cant)).getText().toString());
		assertEquals(1, DataManager.getInstance().getCartItemPhotoList("Copia 10x15").get(0).getAmount());
		// An emptied field counts as none: minus and plus both give one copy.
		for (int button : new int[] { R.id.btn_minus, R.id.btn_plus }) {
			((TextView) row(photos, 0).findViewById(R.id.et_cant)).setText("");
			row(photos, 0).findViewById(button).performClick();
			assertEquals("1", ((TextView) row(photos, 0).findViewById(R.id.et_cant)).getText().toString());
			assertEquals(1, DataManager.getInstance().getCartItemPhotoList("Copia 10x15").get(0).getAmount());
		}
	}
}
