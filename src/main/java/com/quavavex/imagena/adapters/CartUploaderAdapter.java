/*
 * Shows a grid cell per photo being uploaded, with a thumbnail, a progress bar with a percent
 * label, and a done or error mark. Each cell's look comes from the progressStatus list by position
 * and its percent from the photo's getUploadPercent, so the caller updates those and then triggers
 * a rebind. The status list must already hold an entry for every position; setProgressBarItem can
 * only replace entries, not add them. The view fields hold the views of the cell inflated last,
 * which is the cell setErrorUploadIcon changes.
 */
package com.quavavex.imagena.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavavex.imagena.R;
import com.quavavex.imagena.beans.Photo;
import com.quavavex.imagena.cart.CartUploaderFragment;
import com.quavavex.imagena.device.ImageHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

public class CartUploaderAdapter extends BaseAdapter{

	private Context mContext;
	private ImageLoader imageLoader;
	private int mItemHeight = 0;
	private int chunks = 0;
	private double percentage = 0.0;
	private double previousPercentage = 0.0;
	ProgressBar progress;
	private TextView percentLbl;
	private FrameLayout loaderLay;
	ViewGroup.LayoutParams mImageViewLayoutParams;
	private ArrayList<Photo> _photoData; 
	private ArrayList<Boolean> itemAddedToWebCart;
	ImageView selectedCheck;
	ImageView errorCheck;
	private ArrayList<Integer> progressStatus;
	
	public CartUploaderAdapter(){}
	
	public CartUploaderAdapter (Context c,  ArrayList<Photo> data){
		mContext = c;
		imageLoader = ImageLoader.getInstance();
		mImageViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		_photoData = data;
		itemAddedToWebCart = new ArrayList<Boolean>();
		progressStatus = new ArrayList<Integer>();
	}
	
    /**
     * Se actualiza la informacion de altura para cada item.
     */   
    public void setItemHeight(int height) {
        // A repeated height returns early and skips the rebind; a new one builds MATCH_PARENT by
        // height params that each cell takes on its next bind.
        if (height == mItemHeight) {
            return;
        }
        mItemHeight = height;
        mImageViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mItemHeight);
        notifyDataSetChanged();
    }    
   
    /**
     * Retorna la cantidad de items en el adaptador.
     */  
	@Override
	public int getCount() {
		return _photoData.size();
	}

	@Override
	public Object getItem(int position) {
		// Always null; cells are built from _photoData by index instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	public void setChunks(int c){
		chunks = c;
	}
	
	public void setPercentage(double p){
		percentage = p;
	}
	
	public double getPercentage(){
		return percentage;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Every call inflates a fresh cell and ignores convertView, so no state carries over from
		// a recycled cell.
		View v = inflater.inflate(R.layout.cart_grid_view_cell, null);						
		
		String extraStoragePhotoDirectory = mContext.getFilesDir().getPath() + File.separator + "CartFolder";
		
		try{
			final ImageView imageView = (ImageView)v.findViewById(R.id.iv_thumb);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			selectedCheck = (ImageView)v.findViewById(R.id.selected_check);
			errorCheck = (ImageView)v.findViewById(R.id.error_checks);
			percentLbl = (TextView)v.findViewById(R.id.percentLbl);
			progress = (ProgressBar) v.findViewById(R.id.pbLoading);
			progress.setIndeterminate(false);
			loaderLay = (FrameLayout) v.findViewById(R.id.layloader);
			
		try {
					
			// The http check comes before isCropped here, so a web photo loads from its URL
			// through ImageLoader even when cropped.
			if (_photoData.get(position).getSource().startsWith("http") ) {
				imageLoader.displayImage(_photoData.get(position).getSource(), imageView);
			} else if(_photoData.get(position).isCropped() ){
				imageView.setImageBitmap(ImageHelper.getThumbnailFromOtherSource(mContext.getContentResolver(),extraStoragePhotoDirectory, _photoData.get(position).getPath()));
			}else {
				imageView.setImageBitmap(ImageHelper.getThumbnail(mContext,_photoData.get(position)));
			}
			
			// Status 0 hides check, bar and label; 1 shows the loader, bar and label; 2 shows the
			// check and hides the loader; 3 hides the loader and shows the error icon. A position
			// with no status entry throws, and the inner catch prints it.
			if(progressStatus.get(position) == 0){
		    	selectedCheck.setVisibility(View.GONE);
				progress.setVisibility(View.GONE);
				percentLbl.setVisibility(View.GONE);
				
		    }
			else if(progressStatus.get(position) == 1){
				selectedCheck.setVisibility(View.GONE);
				
				loaderLay.setVisibility(View.VISIBLE);
				percentLbl.setVisibility(View.VISIBLE);
				progress.setVisibility(View.VISIBLE);
				
			    previousPercentage =  percentage; 		
		 	}
		    else if (progressStatus.get(position) == 2){
		    	selectedCheck.setVisibility(View.VISIBLE);
				percentLbl.setVisibility(View.GONE);
				loaderLay.setVisibility(View.GONE);
				progress.setVisibility(View.GONE);
			}
		    else if(progressStatus.get(position) == 3){
		    	percentLbl.setVisibility(View.GONE);
		    	progress.setVisibility(View.GONE);
		    	loaderLay.setVisibility(View.GONE);
		    	setErrorUploadIcon();
		    }
			
			// The percent is written for every status, though statuses 0, 2 and 3 hide the bar and
			// label it fills.
			int percent = _photoData.get(position).getUploadPercent();
			progress.setProgress(percent);
			percentLbl.setText(percent+"%");
			
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Outside the inner try, so the height params still apply when loading or status handling
		// fails.
		if (imageView.getLayoutParams().height != mItemHeight) {
		 imageView.setLayoutParams(mImageViewLayoutParams);
	 	}		
		
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return v;
	}
	
	public void setErrorUploadIcon(){
		selectedCheck.setVisibility(View.GONE);
		errorCheck.setVisibility(View.VISIBLE);
		progress.setVisibility(View.GONE);
	}
	
	public void setItemAddedToWebCart(){
		
		itemAddedToWebCart = new ArrayList<Boolean>();
		
		// Fills one true per CartUploaderFragment.totalPhotos; setItem only replaces entries, so
		// calling it before this throws IndexOutOfBoundsException.
		for(int i = 0; i < CartUploaderFragment.totalPhotos ; i++){
			itemAddedToWebCart.add(true);
		}
	} 

	
	public void setItem(int pos){
		itemAddedToWebCart.set(pos, false);		
	}	
	
	public void setProgressBarItem(int pos, int status){
		progressStatus.set(pos, status);
	}
	
	public void setProgressBarStatus(ArrayList<Integer> status){
		// Keeps the caller's list itself, so later changes on either side, including through
		// setProgressBarItem, are shared.
		progressStatus = status;
	}
	
	public ArrayList<Integer> getProgressBarStatus(){
		return progressStatus;
	}

}
