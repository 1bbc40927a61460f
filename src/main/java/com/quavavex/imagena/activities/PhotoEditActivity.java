/*
 * Prepares one photo for cropping and returns the crop to the caller. The photo arrives as a
 * Serializable extra, along with its list position and a target aspect ratio. A remote source (one
 * starting with "http") is downloaded by PhotoPageLoader off the main thread, while a local source
 * is read at full size through DataManager. Either way the bitmap is written to a JPEG temp file
 * and the crop screen is opened with the ratio turned to match the image. onActivityResult then
 * hands back the saved path and position, deletes the temp file and finishes.
 */
package com.quavavex.imagena.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.quavavex.imagena.beans.Photo;
import com.quavavex.imagena.datamanager.DataManager;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class PhotoEditActivity extends Activity {

    private static final int DIMENSIONS_LANDSCAPE = 0;
    private static final int DIMENSIONS_PORTRAIT = 1;
    private static final int IMAGE_QUALITY = 80;
    /**
     * Index of the photo in the caller's list, sent back unchanged with the crop result.
     */
    private int position;

    /**
     * Static and shared with PhotoPageLoader, which sets its bitmap from the background thread.
     */
    static Photo photo;
    public static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";
    protected File mFileTemp;
    public static final int REQUEST_CODE_CROP_IMAGE = 3;


    /**
     * Ratio sides read from the extras; startCropImage may pass them swapped.
     */
    public int aspectX,aspectY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Without extras nothing is started, and the activity stays open with no content.
        if (extras != null) {
            photo = (Photo)extras.getSerializable("photo");
            position = extras.getInt("position");
            aspectX= extras.getInt("aspectXFromCentimeters");
            aspectY= extras.getInt("aspectYFromCentimeters");


            if(photo.getSource().startsWith("http")){
                new PhotoPageLoader().execute();
            }else{
                Uri picUri = Uri.parse(photo.getSource());
                // The last two path segments become the two ids for DataManager; for a path ending
                // in "/12/34" they are "12" and "34", so the path needs at least two segments.
                String[] pathFromUri = picUri.getPath().split("/");
                String realPathId = pathFromUri[pathFromUri.length-2];
                String realID= pathFromUri[pathFromUri.length-1];

                photo.setBitmap(DataManager.getInstance().getRealSizePhoto(this,realPathId,realID));

                //create a new file, to save the image back to disk
                // check if we have SD card
                String state = Environment.getExternalStorageState();
                // External storage is used when mounted, otherwise the app's private files
                // directory; the remote branch below always uses the private directory.
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    mFileTemp = new File(Environment.getExternalStorageDirectory(), TEMP_PHOTO_FILE_NAME);

                } else {
                    mFileTemp = new File(getFilesDir(), TEMP_PHOTO_FILE_NAME);
                }
                try{
                    OutputStream fOut = new FileOutputStream(mFileTemp);
                    // JPEG at quality 80 of 100; the stream is closed before cropping starts, so
                    // the crop screen reads a complete file. Any failure, including a null bitmap,
                    // is logged and ends the activity.
                    photo.getBitmap().compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, fOut);
                    fOut.flush();
                    fOut.close();
                    startCropImage();
                }catch(Exception e){
                    Log.e("PhotoEditActivity", "Error while creating temp file", e);
                    finish();
                }
            }
        }
    }

    private void startCropImage() {

        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("tempfile", mFileTemp);
        intent.putExtra("image-path", mFileTemp.getPath());
        intent.putExtra("scale", true);

        // Portrait keeps the requested ratio and landscape swaps it, e.g. 10x15 becomes 15x10.
        // The temp file holds the photo itself, local or downloaded.
        if(getImageOrientation(Uri.fromFile(mFileTemp))==DIMENSIONS_PORTRAIT){
            intent.putExtra("aspectX", aspectX);
            intent.putExtra("aspectY", aspectY);
        }else{
            intent.putExtra("aspectX", aspectY);
            intent.putExtra("aspectY", aspectX);
        }
        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }
    
    private int getImageOrientation(Uri picUri){
        // Only the image bounds are decoded to compare height and width
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, no pixels are allocated; decodeFile returns null and only
        // fills outWidth and outHeight.
        BitmapFactory.decodeFile(picUri.getPath(), options);
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        // Only a strictly taller image counts as portrait; a square one, such as 500x500, takes
        // the landscape path and gets the ratio swapped.
        if(imageHeight>imageWidth){
            return DIMENSIONS_PORTRAIT;
        }else{
            return DIMENSIONS_LANDSCAPE;
        }
        
        
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, or an OK result without croppedPhotoFlag, sets no
        // result, so the caller sees the default RESULT_CANCELED; finish runs in every case.
        if (resultCode == RESULT_OK) {
        	boolean croppedPhotoFlag = data.getExtras().containsKey("croppedPhotoFlag");
            String photoPath = data.getExtras().getString("savedFilePath");
            if(croppedPhotoFlag){
                // The crop screen's own result Intent is reused, with the position added so the
                // caller can match the file to its photo.
                data.putExtra("position", position);
            	data.putExtra("savedFilePath", photoPath);
                setResult(RESULT_OK, data);
                if(!deletePhotoInDeviceFolder()) Log.e("PhotoEditActivity","Error, no se pudo borrar "+ mFileTemp.getName());
            }
        }
        finish();
    }
	
	public boolean deletePhotoInDeviceFolder(){
		boolean deletedOK=false;
		
		String state = Environment.getExternalStorageState();

		// Deletion happens only when external storage is mounted writable; otherwise false is
		// returned and the caller logs it, even when the temp file sits in the private directory.
		if (Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			deletedOK=mFileTemp.delete();
		}
		return deletedOK;
		
	}

    public class PhotoPageLoader extends AsyncTask<Void, Void, Bitmap> {
        Bitmap bitmap;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Void... arg0) {

            // Runs on a worker thread; the bitmap is stored on the shared photo because
            // onPostExecute reads it from there rather than from its result argument.
            bitmap = DataManager.getInstance().getPhotoBitmap(photo);

            photo.setBitmap(bitmap);
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            try{
                // Runs back on the main thread, so startCropImage can launch the crop screen; a
                // null bitmap makes compress throw, which is caught here and ends the activity.
                mFileTemp = new File(getFilesDir(), TEMP_PHOTO_FILE_NAME);
                OutputStream fOut = new FileOutputStream(mFileTemp);
                photo.getBitmap().compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, fOut);
                fOut.flush();
                fOut.close();
                startCropImage();
            }catch(Exception e){
                Log.e("PhotoEditActivity", "Error while creating temp file", e);
                finish();
            }
        }
    }
}
