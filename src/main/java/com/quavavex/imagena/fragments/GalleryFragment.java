/*
 * Lists photo albums found on the device in a three-column grid and opens PhotoGridActivity for
 * the tapped folder. onCreateView shows a progress dialog and hides the grid. onActivityCreated
 * starts AlbumsLoader, whose onPostExecute binds the adapter, dismisses the dialog and shows the
 * grid. onDestroy cancels the task and dismisses the dialog.
 */
package com.quavavex.imagena.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;

import com.quavavex.imagena.R;
import com.quavavex.imagena.activities.PhotoGridActivity;
import com.quavavex.imagena.adapters.ImageAdapter;
import com.quavavex.imagena.beans.Album;
import com.quavavex.imagena.datamanager.DataManager;

import java.util.ArrayList;

@SuppressLint("NewApi")
/**
 * Clase encargada de cargar la información de los álbumes almacenados en el dispositivo.
 *
 */
public class GalleryFragment extends Fragment {
	private static final String ARG_SECTION_NUMBER = "section_number";
	public static final int GALLERY_CODE = 322;
	private GridView gridview = null;
	private ImageAdapter imageAdapter;
	private static int mImageSpacing;
	private ProgressDialog mProgress;
	private AlbumsLoader albumsLoader;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A placeholder so the layout listener below has an adapter to size before the loaded one
		// replaces it.
		imageAdapter = new ImageAdapter();

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Queries the device again on the UI thread and indexes by position, which relies
				// on the query returning albums in the same order as the loaded list.
				Album response = DataManager.getInstance().getAlbumListFromDevice(getActivity().getApplicationContext()).get(position);
				
				Intent i = new Intent(getActivity().getApplicationContext(), PhotoGridActivity.class);
								
				// The activity receives only the folder name under "carpeta", not the album
				// object.
				i.putExtra("carpeta", response.getAlbumName());
				
				startActivity(i);
			}
		});

		gridview.setNumColumns(3);

		// The listener reads the imageAdapter field on each layout pass, so after onPostExecute
		// replaces it, the loaded adapter is sized. With spacing s, a 720 px grid gives 720 / 3 -
		// s = 240 - s.
		gridview.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						int numColumns = 3;
						int columnWidth = (gridview.getWidth() / numColumns)
								- mImageSpacing;

						imageAdapter.setItemHeight(columnWidth);
					}
				});

		if (imageAdapter != null) {
			albumsLoader = (AlbumsLoader) new AlbumsLoader().execute();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_gallery, container, false);

		gridview = (GridView) v.findViewById(R.id.gridview);

		mProgress = new ProgressDialog(getActivity());
		mProgress.setCancelable(false);
		mProgress.setMessage(getActivity().getResources().getString(R.string.loading_imgs));
		mProgress.show();
		
		// Kept hidden until onPostExecute has bound the loaded adapter.
		gridview.setVisibility(View.GONE);

		return v;
	}

	public static Fragment newInstance(int sectionNumber) {
		Fragment fragment = new GalleryFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// cancel(true) interrupts the background work, and a cancelled AsyncTask never calls
		// onPostExecute, so its progress dialog is dismissed here.
		albumsLoader.cancel(true);
		mProgress.dismiss();
	}
	
	// ***** Async tasks *****
	/**
	 * Clase interna encargada de realizar la consulta de informaci&oacuten;n de los &aacute;lbumes en la galer&iacutea.
	 *
	 */
	private class AlbumsLoader extends AsyncTask<Void, Void, ArrayList<Album>> {
        @Override
        protected void onPreExecute() {
        	super.onPreExecute();
        }
        
        @Override
        protected ArrayList<Album> doInBackground(Void... params) {
        	// Runs off the UI thread; only the device query happens here.
        	return DataManager.getInstance().getAlbumListFromDevice(getActivity().getApplicationContext());
	    }

        @Override
        protected void onPostExecute(ArrayList<Album> response) {
    	    super.onPostExecute(response);
    	    
    	    // Replaces the placeholder adapter; the layout listener picks up the new field value.
    	    imageAdapter = new ImageAdapter(getActivity().getApplicationContext(), response);
        	
    	    gridview.setAdapter(imageAdapter);
    	    
    	    mProgress.dismiss();
    	    gridview.setVisibility(View.VISIBLE);
    	}
        
      // decodes image and scales it to reduce memory consumption
        public Bitmap decodeURI(String filePath) {
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and
            // returns no bitmap.
            o.inJustDecodeBounds = true;
            
            BitmapFactory.decodeFile(filePath, o);

            // Scales by whichever side is farther from 100 px; ties go to height.
            Boolean scaleByHeight = Math.abs(o.outHeight - 100) >= Math.abs(o.outWidth - 100);
            int sample = 1;
            int myMaxSize = 16384;
            
            // Only images with width × height × 2 of at least 16384 are subsampled. Example: 1200
            // wide and 1600 high picks height, 1600 / 200 = 8 by integer division, floor(log2 8) =
            // 3, so inSampleSize is 8. A 2000 × 300 image picks width: 2000 / 220 = 9, rounded
            // down to the power 8.
            if(o.outHeight * o.outWidth * 2 >= myMaxSize) {
            	double dval;
            	
            	if (scaleByHeight) {
            		dval = o.outHeight / (100 * 2);
            	} else {
            		dval = o.outWidth / (100 * 2 + 20);
            	}

                // If dval is 0 the log is negative infinity and the sample becomes 0, which
                // BitmapFactory treats like 1.
                sample = (int) Math.pow(2, Math.floor(Math.log(dval) / Math.log(2.0)));
                
                o.inSampleSize = sample;
            }

            o.inJustDecodeBounds = false;
            // A small scratch buffer for the decoder.
            o.inTempStorage = new byte[512]; 
            
            return BitmapFactory.decodeFile(filePath, o);
        }	
	}
	// ***** End Async tasks *****
}
