/*
 * Checks three rules: how crop proportions come from size names, how they turn for landscape
 * photos, and which folders count as device albums. The first test reads the ratio
 * PhotoGridActivity passes to PhotoEditActivity for each spinner size. The second reads the ratio
 * PhotoEditActivity passes on to the crop screen, for device photos and for the same pictures from
 * the Facebook stub. The third lists albums through ImageHelper.ListFolder.
 */
package com.quavavex.imagena;

import android.content.Intent;
import android.os.Environment;
import android.widget.Spinner;

import com.quavavex.imagena.activities.PhotoEditActivity;
import com.quavavex.imagena.activities.PhotoGridActivity;
import com.quavavex.imagena.beans.Album;
import com.quavavex.imagena.beans.Photo;
import com.quavavex.imagena.beans.ProductoCopia;
import com.quavavex.imagena.database.DatabaseManager;
import com.quavavex.imagena.datamanager.DataManager;
import com.quavavex.imagena.device.ImageHelper;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Rules of the photo side: crop ratios from the size name, their turn with the photo, device albums. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoRulesTest extends AppTestBase {

	@Test
	public void cropRatioComesFromTheSizeName() throws Exception {
		loadCatalogue();
		// A fourth size whose name matches neither fixed case, to reach the general rule. It is
		// inserted before the grid is built, so the spinner includes it.
		ProductoCopia nineByThirteen = new ProductoCopia();
		nineByThirteen.setId(4);
		nineByThirteen.setNombre("Copia 9x13");
		nineByThirteen.setImagen("");
		DatabaseManager.getInstance().insertProductCopia(nineByThirteen);
		putPictures("Viaje");
		PhotoGridActivity grid = Robolectric.buildActivity(PhotoGridActivity.class,
				new Intent(app(), PhotoGridActivity.class).putExtra("carpeta", "Viaje")).setup().get();
		Spinner sizes = (Spinner) grid.findViewById(R.id.spinner1);
		// 10x15 → 2:3, 13x18 → 5:7, any other size x → x : x/0.714 (15x20 → 15:21, 9x13 → 9:12).
		int[][] ratios = { { 2, 3 }, { 5, 7 }, { 15, 21 }, { 9, 12 } };
		for (int p = 0; p < 4; p++) {
			// Each selection must show in actualSpinnerItem before the long click. Otherwise the
			// intent could carry the previous size's ratio.
			sizes.setSelection(p);
			String name = (String) sizes.getAdapter().getItem(p);
			waitFor(() -> name.equals(PhotoGridActivity.actualSpinnerItem));
			PhotoGridTest.cell(grid, 0, R.id.iv_thumb).performLongClick();
			Intent edit = shadowOf(grid).getNextStartedActivityForResult().intent;
			// The size name is the assertion message, so a failure says which size was wrong.
			assertEquals(name, ratios[p][0], edit.getIntExtra("aspectXFromCentimeters", 0));
			assertEquals(name, ratios[p][1], edit.getIntExtra("aspectYFromCentimeters", 0));
		}
	}

	@Test
	public void cropRatioTurnsForLandscapePhotos() throws Exception {
		// Copies the stub's Familia pictures onto the device storage so the device album holds the
		// same two photos as the Facebook one.
		FileUtils.copyDirectory(new File("stubs/server/data/facebook/Familia"), new File(Environment.getExternalStorageDirectory(), "Familia"));
		// A new list, so the Facebook entries can be appended to the album's photos.
		List<Photo> photos = new ArrayList<Photo>(DataManager.getInstance().getPhotoListFromDeviceAlbum("Familia", app()));
		// The same two on Facebook (album 1 of the Graph replacement), downloaded before the crop.
		for (String id : new String[] { "1_1", "1_2" }) {
			Photo remote = new Photo();
			remote.setSource(com.facebook.Request.graphUrl + id + "/picture");
			remote.setPhotoName(id);
			photos.add(remote);
		}
		// cumple.jpg is 320x240 (landscape), perro.png 240x320 (portrait).
		int[][] expected = { { 3, 2 }, { 2, 3 }, { 3, 2 }, { 2, 3 } };
		for (int p = 0; p < 4; p++) {
			// Every intent asks for 2:3. The editor keeps it for portrait photos and swaps it to
			// 3:2 for landscape ones.
			Intent i = new Intent(app(), PhotoEditActivity.class).putExtra("photo", photos.get(p)).putExtra("position", p)
					.putExtra("aspectXFromCentimeters", 2).putExtra("aspectYFromCentimeters", 3);
			PhotoEditActivity editor = Robolectric.buildActivity(PhotoEditActivity.class, i).setup().get();
			// Remote photos are downloaded first, so the crop request is polled for.
			Intent crop = waitFor(() -> shadowOf(editor).getNextStartedActivityForResult()).intent;
			// The photo name is the message, so a failure says which photo was wrong.
			assertEquals(photos.get(p).getPhotoName(), expected[p][0], crop.getIntExtra("aspectX", 0));
			assertEquals(photos.get(p).getPhotoName(), expected[p][1], crop.getIntExtra("aspectY", 0));
		}
	}

	@Test
	public void deviceAlbumsAreFirstLevelFoldersHoldingImages() throws Exception {
		putPictures("Viaje");
		File root = Environment.getExternalStorageDirectory();
		// A folder holding only a text file must not become an album.
		new File(root, "Notas").mkdirs();
		FileUtils.writeStringToFile(new File(root, "Notas/leeme.txt"), "sin fotos", "UTF-8");
		// A loose picture at the root must not form an album.
		FileUtils.copyFile(new File("stubs/server/data/instagram/flores.png"), new File(root, "suelta.png"));
		// A picture two levels down counts toward its first-level folder.
		FileUtils.copyFile(new File("stubs/server/data/instagram/flores.png"), new File(root, "Otros/2015/flores.png"));
		// A TreeMap sorts albums by name, so the expected string has a fixed order.
		Map<String, Integer> albums = new TreeMap<String, Integer>();
		for (Album album : ImageHelper.ListFolder(app())) {
			albums.put(album.getAlbumName(), album.getPhotosAmount());
		}
		// No album for the folder without images nor for the loose file; a subfolder counts in its parent.
		assertEquals("{Otros=1, Viaje=3}", albums.toString());
	}
}
