package com.quavavex.imagena.device;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;

import com.quavavex.imagena.beans.Album;
import com.quavavex.imagena.beans.Photo;

import java.io.File;
import java.util.ArrayList;

/**
 * ImageHelper se encarga de obtener las imagenes desde la carpeta local del
 * dispositivo móvil.
 */
public class ImageHelper {
	private static File dirs;
	/** columnas que queremos de la DB */
	private static String[] columnas = { Media._ID, Media.BUCKET_DISPLAY_NAME, Media.DATE_TAKEN, Media.DATA };

	/**
	 * Este método se encarga de obtener las imagenes de una DB
	 * @param folder carpeta desde donde obtendremos las imagenes
	 * @param contexto 
	 * @return El listado de imagenes encontradas en la carpeta: folder
	 */
	static public ArrayList<Photo> getImagesFromFolder(String folder,Context contexto) {
		ArrayList<Photo> photoList = new ArrayList<Photo>();
		// The LIKE pattern matches any path with a directory segment equal to folder at any depth.
		// For "DCIM" it matches both "/sdcard/DCIM/a.jpg" and "/sdcard/DCIM/Camera/b.jpg", so
		// subfolder images are included.
		Cursor cur = contexto.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, columnas,
				Media.DATA + " like ? ", new String[] { "%/" + folder + "/%" },
				"");
		if (cur.moveToFirst()) {
			int bucketColumn = cur.getColumnIndex(Media.BUCKET_DISPLAY_NAME);
			int dateColumn = cur.getColumnIndex(Media.DATE_TAKEN);
			int pathColumn = cur.getColumnIndex(Media.DATA);
			int idindex = cur.getColumnIndex(Media._ID);

			do {
				Photo img = new Photo();
				String folderimg = cur.getString(bucketColumn);
				String fecha = cur.getString(dateColumn);
				String path = cur.getString(pathColumn);
				int idimg = cur.getInt(idindex);
				Uri uriFileName = Uri.fromFile(new File(path));
				// Rows whose path has no file name are skipped rather than added as nameless
				// photos.
				if (uriFileName.getLastPathSegment() != null && uriFileName.getLastPathSegment().length() > 0) {
					String nombrefileimg = uriFileName.getLastPathSegment();
					img.setSource(path);
					img.setPhotoName(nombrefileimg);
					// The MediaStore _ID is kept because getThumbnail looks the thumbnail up by
					// it.
					img.setId(idimg);
					photoList.add(img);
				}
				
			} while (cur.moveToNext());
		}
		cur.close();

		return photoList;
	}

	/**
	 * Este metodo llama al getImageFromFolder para generar la lista 
	 * de imagenes de la carpeta seleccionada.
	 * @param contexto 
	 * @return devuelve una lista de carpetas con la cantidad de imagenes que posee
	 */
	static public ArrayList<Album> ListFolder(Context contexto) {

		File sdcard = Environment.getExternalStorageDirectory();
		dirs = new File(sdcard.getAbsolutePath());
		ArrayList<Album> carpetaListado = new ArrayList<Album>();

		if (dirs.exists()) {
			File[] files = dirs.listFiles();
			// Null when the folder can't be listed (no storage permission): no albums then.
			if (files == null)
				return carpetaListado;

			// Only first-level directories of external storage become albums. Folders with no
			// matching images are left out.
			for (File inFile : files) {
				if (inFile.isDirectory()) {
					String folderName = inFile.getName();
					ArrayList<Photo> imgList = getImagesFromFolder(folderName, contexto);
					
					if(imgList != null){
						if (imgList.size() > 0) {
							Album album = new Album();
							album.setAlbumName(folderName);
							album.setPhotosAmount(imgList.size());
							// A failed cover thumbnail still lists the album, just without a
							// cover.
							try {
								album.setCoverPhotoBitmap(getThumbnail(contexto, imgList.get(0)));
							}catch (Exception e) {
								e.printStackTrace();
							}
							album.setPhotoList(imgList);
							album.setLink(inFile.getAbsolutePath());
							
							carpetaListado.add(album);
						}
					}
				}
			}
		}

		return carpetaListado;
	}



	/**
	 * Este método se encarga de obtener un bitmap per-se de menor tamaño
	 * @param context
	 * @param img
	 * @return el Bitmap de la imagen deseada
	 * @throws Exception
	 */
	static public Bitmap getThumbnail(Context context , Photo img) throws Exception {
		 return Thumbnails.getThumbnail(context.getContentResolver(), img.getId(), Thumbnails.MICRO_KIND, null);
	}
	
	static public Bitmap getThumbnailFromOtherSource(ContentResolver cr,String appFilesDirBasePath ,String imagePath) throws Exception {
		File image = new File(imagePath);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// The first decode reads only the dimensions. A width or height of -1 means the file could
		// not be decoded, and null is returned.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(image.getPath(), bounds);
		 if((bounds.outWidth == -1) || (bounds.outHeight == -1))
			 return null;
		 
		 int thumbnailSize=92;
       
		 // The shorter side is decoded at about thumbnailSize pixels or a little more: 300x200
		 // gives a sample of 2 and a 150x100 bitmap. The decoder rounds the sample down to a
		 // power of 2, and below 2 decodes at full size.
		 bounds.inSampleSize = Math.min(bounds.outWidth, bounds.outHeight) / thumbnailSize;
       
		 bounds.inJustDecodeBounds = false;
		 return BitmapFactory.decodeFile(image.getPath(), bounds);
	}
	
	/**
	 * Obtenemos la foto en su tamaño original
	 * @param context
	 * @param albumName nombre de la carpeta donde se contiene la foto
	 * @param photoName nombre de la foto que deseamos obtener
	 * @return foto en su tamaño original
	 */
	static public Bitmap getRealSizePhoto(Context context,String albumName,String photoName){
	 Cursor cur = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, columnas,Media.DATA + " like ? ", new String[] { "%/" + albumName + "/%" },"");
	  int i = 0;
	  cur.moveToFirst();
	  BitmapFactory.Options options;

	  Uri[] mUrls = new Uri[cur.getCount()];
	  String[] strUrls = new String[cur.getCount()];

	  // The cursor and photoList come from the same query, and i and the cursor position advance
	  // together. The matching row is read on the assumption that both keep the same order.
	  ArrayList<Photo> photoList = getImagesFromFolder(albumName, context);
	  for (Photo photo : photoList) {
		  // The first photo with that file name wins. Null is returned if none matches.
		  if (photo.getPhotoName().equals(photoName)){
		  mUrls[i] = Uri.parse(cur.getString(cur.getColumnIndex(Media.DATA)));
		  strUrls[i] = cur.getString(1); // nombre de la carpeta

		  options = new BitmapFactory.Options();
		  options.inJustDecodeBounds = false;
		  options.inTempStorage = new byte[512];

		  Bitmap bitmap = BitmapFactory.decodeFile(mUrls[i].getPath(), options);
		  cur.close();
		  return bitmap;
		  }
		  cur.moveToNext();
		  i++;
	  }
	  cur.close();
	  return null;
	 }
	
	/**
	 * Decodifica la foto recortada temporal guardada en la ruta de la foto
	 */
	static public Bitmap getTempCroppedPhoto(Photo photo){
		// Decoded at full size from the photo's path. Null when the file is missing or cannot be
		// decoded.
		return BitmapFactory.decodeFile(photo.getPath());
	}
}
