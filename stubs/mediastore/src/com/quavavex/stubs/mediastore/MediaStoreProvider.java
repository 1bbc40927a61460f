// Stand-in for the device's media provider (authority "media", android.provider.MediaStore), which
// Robolectric lacks. Register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
// It answers MediaStore.Images.Media queries (content://media/external/images/media[/id]) with the columns
// _id, bucket_display_name, datetaken and _data, built from the jpg/jpeg/png files under
// Environment.getExternalStorageDirectory() (hidden folders, folders with .nomedia and Android/ skipped).
// Ids are positions (from 1) in the sorted list of paths. Any SQL selection / sort order works: each query
// runs on an in-memory SQLite table made from the files. openFile opens an image by id, read-only, which
// is what MediaStore.Images.Thumbnails.getThumbnail needs (through getType and openTypedAssetFile).
package com.quavavex.stubs.mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images.Media;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	/** The image files under external storage, sorted by path; the id of a file is its index + 1. */
	private static List<File> imageFiles() {
		List<File> files = new ArrayList<File>();
		File root = Environment.getExternalStorageDirectory();
		File[] children = root == null ? null : root.listFiles();
		if (children != null) {
			for (File child : children) {
				if (!child.getName().equals("Android")) {
					collect(child, files);
				}
			}
		}
		Collections.sort(files);
		return files;
	}

	private static void collect(File file, List<File> files) {
		String name = file.getName().toLowerCase();
		if (name.startsWith(".")) {
			return;
		}
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null && !new File(file, ".nomedia").exists()) {
				for (File child : children) {
					collect(child, files);
				}
			}
		} else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
			files.add(file);
		}
	}

	/** True for content://media/external/images/media and .../media/<id>. */
	private static boolean isImagesUri(Uri uri) {
		List<String> segments = uri.getPathSegments();
		return (segments.size() == 3 || segments.size() == 4) && segments.get(0).equals("external")
				&& segments.get(1).equals("images") && segments.get(2).equals("media");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (!isImagesUri(uri)) {
			throw new IllegalArgumentException("MediaStoreProvider: URI no soportada " + uri);
		}
		if (uri.getPathSegments().size() == 4) {
			String byId = Media._ID + " = " + ContentUris.parseId(uri);
			selection = selection == null || selection.trim().isEmpty() ? byId : "(" + selection + ") AND " + byId;
		}
		SQLiteDatabase db = SQLiteDatabase.create(null);
		try {
			db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, bucket_display_name TEXT, datetaken INTEGER, _data TEXT)");
			List<File> files = imageFiles();
			for (int i = 0; i < files.size(); i++) {
				File file = files.get(i);
				ContentValues row = new ContentValues();
				row.put(Media._ID, i + 1);
				row.put(Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
				row.put(Media.DATE_TAKEN, file.lastModified());
				row.put(Media.DATA, file.getAbsolutePath());
				db.insert("images", null, row);
			}
			Cursor result = db.query("images", projection, selection, selectionArgs, null, null,
					sortOrder == null || sortOrder.trim().isEmpty() ? Media._ID : sortOrder);
			// The rows are copied so that the in-memory database can be closed now.
			MatrixCursor copy = new MatrixCursor(result.getColumnNames(), result.getCount());
			while (result.moveToNext()) {
				Object[] values = new Object[result.getColumnCount()];
				for (int i = 0; i < values.length; i++) {
					values[i] = result.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) result.getLong(i) : result.getString(i);
				}
				copy.addRow(values);
			}
			result.close();
			return copy;
		} finally {
			db.close();
		}
	}

	private static File fileFor(Uri uri) throws FileNotFoundException {
		List<File> files = imageFiles();
		long id = isImagesUri(uri) && uri.getPathSegments().size() == 4 ? ContentUris.parseId(uri) : -1;
		if (id < 1 || id > files.size()) {
			throw new FileNotFoundException("MediaStoreProvider: no hay imagen para " + uri);
		}
		return files.get((int) id - 1);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		if (!isImagesUri(uri)) {
			return null;
		}
		if (uri.getPathSegments().size() == 3) {
			return "vnd.android.cursor.dir/image";
		}
		try {
			return fileFor(uri).getName().toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
