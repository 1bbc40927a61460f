package com.quavavex.imagena;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.quavavex.imagena.beans.CartSizeItem;
import com.quavavex.imagena.beans.Photo;
import com.quavavex.imagena.cart.CartPhotosFragment;
import com.quavavex.imagena.cart.CartPreviewActivity;
import com.quavavex.imagena.datamanager.DataManager;
import com.quavavex.imagena.device.ImageHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.robolectric.Shadows.shadowOf;

/** Cart fixtures shared by the cart, checkout and cart-rule tests. */
public abstract class CartTestBase extends AppTestBase {

	/**
	 * Puts gallery pictures in the cart as PhotoGridActivity's Add does: a copy of each in
	 * CartFolder, the item row (its photo count) and one row per photo (1 copy each).
	 */
	protected static void addToCart(String item, int productId, File... pictures) throws Exception {
		File folder = new File(app().getExternalFilesDir(null), "CartFolder");
		folder.mkdirs();
		CartSizeItem cartItem = new CartSizeItem();
		cartItem.setItemName(item);
		cartItem.setPhotosAmount(pictures.length);
		DataManager.getInstance().insertCartItemInDataBase(cartItem);
		for (File picture : pictures) {
			Photo photo = null;
			for (Photo inGallery : ImageHelper.getImagesFromFolder(picture.getParentFile().getName(), app())) {
				if (inGallery.getSource().equals(picture.getPath())) {
					photo = inGallery; // the gallery's photo: MediaStore id, source and name
				}
			}
			File copy = File.createTempFile("cart_", ".jpg", folder);
			Files.copy(picture.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			photo.setPath(copy.getPath());
			photo.setPhotoName(copy.getName());
			photo.setAmount(1);
			photo.setProductId(productId);
			DataManager.getInstance().insertPhotoInDataBase(photo, item);
		}
	}

	/** Waits for the cart's item photos screen to list that many photos. */
	protected static CartPhotosFragment photosScreen(CartPreviewActivity cart, int photos) throws InterruptedException {
		return waitFor(() -> {
			Fragment f = cart.getSupportFragmentManager().findFragmentById(R.id.items_fragment_container);
			return f instanceof CartPhotosFragment && ((CartPhotosFragment) f).getListAdapter().getCount() == photos
					? (CartPhotosFragment) f : null;
		});
	}

	/** The row the list shows at a position, laid out as on screen. */
	protected static View row(ListView list, int position) {
		shadowOf(list).populateItems();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}
}
