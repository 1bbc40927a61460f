/*
 * Lists the photos of one cart item, each row showing a thumbnail, the name, a quantity field with
 * minus and plus buttons, and a remove mark. The buttons change the photo's amount and write it to
 * the database at once through DataManager, under the item name held in
 * CartPhotosFragment.cartItem. The remove mark opens a confirmation; on Sí the photo's database
 * row is deleted under cartName and its file is deleted, and only after a successful file delete
 * does the row leave the list and the listSize counter drop, calling onCartEmpty at zero. Callers
 * therefore set cartName with setCartItem and the starting count with setListsize before any
 * removal.
 */
package com.quavavex.imagena.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavavex.imagena.R;
import com.quavavex.imagena.beans.Photo;
import com.quavavex.imagena.cart.CartPhotosFragment;
import com.quavavex.imagena.datamanager.DataManager;
import com.quavavex.imagena.device.ImageHelper;
import com.quavavex.imagena.interfaces.cartPhotoInterface;

import java.io.File;

public class CartPhotosAdapter extends ArrayAdapter<Photo>{

	private Context mContext;
	private LayoutInflater inflater = null;
	private ViewGroup.LayoutParams mImageViewLayoutParams;
	private int mItemHeight = 0;
	private String cartName;
	private int listSize;
	private FragmentActivity activity;
	private cartPhotoInterface cartPhotoListener;
	/**
	 * Scratch value shared by all rows; each minus or plus click resets it first, so nothing
	 * carries from one click to the next.
	 */
	private int etCantValue;
	
	public CartPhotosAdapter (Context c, int resource, FragmentActivity activity,cartPhotoInterface cartPhotoListener){
		super(c,resource);
		mContext = c;		
		mImageViewLayoutParams = new RelativeLayout.LayoutParams(80, 80);
		inflater = LayoutInflater.from(mContext);	
		this.activity = activity;
		this.cartPhotoListener = cartPhotoListener; 
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		 if( convertView == null) {
	        	convertView = inflater.inflate(R.layout.row_cart_photo,null);
	        	holder = new ViewHolder();
	        	holder.tvName = (TextView) convertView.findViewById(R.id.tv_item_name);
		    	holder.ivRemove = (ImageView) convertView.findViewById(R.id.iv_remove_photo_check);
		    	holder.ivPhoto = (ImageView) convertView.findViewById(R.id.iv_photo);
		    	holder.ivPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
		    	
		    	// mItemHeight stays 0, so new rows with a nonzero image height get the fixed 80 by
		    	// 80 pixel params.
		    	if (holder.ivPhoto.getLayoutParams().height != mItemHeight) {
					 holder.ivPhoto.setLayoutParams(mImageViewLayoutParams);
				 }
		    	
		    	holder.btnMinus = (Button) convertView.findViewById(R.id.btn_minus);
		    	holder.btnPlus = (Button) convertView.findViewById(R.id.btn_plus);
		    	holder.etCant = (EditText) convertView.findViewById(R.id.et_cant);	
		    	holder.ivRowArrow = (ImageView) convertView.findViewById(R.id.iv_row_arrow);
		    	convertView.setTag(holder);
		    	
		    } else {
		    	holder = (ViewHolder) convertView.getTag();
		 }
		
		 final Photo photo = getItem(position);
		 String extraStoragePhotoDirectory = mContext.getFilesDir().getPath() + File.separator + "CartFolder";
		  
		 holder.tvName.setText(photo.getPhotoName());
		 
		try {
			if (photo.getSource().startsWith("http") || photo.isCropped() ) {
				if(photo.isCropped()){
					holder.ivPhoto.setImageBitmap(ImageHelper.getThumbnailFromOtherSource(
							mContext.getContentResolver(),extraStoragePhotoDirectory,photo.getPath()));
				}
				else{
					holder.ivPhoto.setImageBitmap(ImageHelper.getThumbnailFromOtherSource(
							mContext.getContentResolver(),extraStoragePhotoDirectory,photo.getPath()));
				}
			} else {
				holder.ivPhoto.setImageBitmap(ImageHelper.getThumbnail(mContext,photo));
			}
			
		} catch (Exception e) {
			// A thumbnail failure is only printed, and the image view keeps whatever it showed
			// before.
			e.printStackTrace();
		}        			
		// The remove mark is kept on the photo, so a recycled row shows this photo's own mark.
		holder.ivRemove.setVisibility(photo.isSelected() ? View.VISIBLE : View.GONE);
		
		// Listeners are set again on every bind, so each one acts on the photo now at this
		// position and not on one the row showed earlier.
		holder.ivRemove.setOnClickListener( new View.OnClickListener(){

			@Override
			public void onClick(View view) {	
				
				if(holder.ivRemove.getVisibility() == View.VISIBLE){					
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(R.string.delete_this_photo)
					.setCancelable(false)
					.setPositiveButton("Sí",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							
							//delete photo from db
							DataManager.getInstance().deletePhoto(photo.getRowId(), cartName);							
							boolean isDeleted = deletePhotoInDeviceFolder(photo);
							
							// When the file delete returns false, the row stays in the list and
							// the counter is unchanged.
							if(isDeleted){								
								Toast.makeText(mContext, R.string.photo_deleted, Toast.LENGTH_SHORT).show();
								remove(photo);
								notifyDataSetChanged();
								// listSize is a counter apart from getCount: after setListsize(2),
								// two successful deletes bring it to 0 and fire onCartEmpty once.
								listSize--;
								System.out.println("count =>"+listSize);
								if (listSize == 0){
									cartPhotoListener.onCartEmpty();
								}
							}	
						}
					})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.cancel();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
			
				}
			}			
		});

		holder.btnMinus.setOnClickListener( new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				etCantValue = 0;
				// Text that is not a number (an emptied field) leaves 0. The result is clamped to
				// at least 1, so 1 minus 1 gives 0, which becomes 1.
				try {
					etCantValue = Integer.parseInt(holder.etCant.getText().toString()) - 1;
				} catch (NumberFormatException e) {
				}
				
				if(etCantValue <= 0){
					etCantValue = 1;
				}					
				
				holder.etCant.setText(Integer.toString(etCantValue));		
				photo.setAmount(etCantValue);
				// Saves under CartPhotosFragment.cartItem's name, while deletion uses the cartName
				// given to setCartItem.
				DataManager.getInstance().updatePhotoImagenaIdInDataBase(photo,  photo.getRowId(),CartPhotosFragment.cartItem.getItemName());
			}			
		});
		
		holder.btnPlus.setOnClickListener( new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				etCantValue = 0;
				// There is no upper bound; each click adds one. An emptied field counts as 0.
				try {
					etCantValue = Integer.parseInt(holder.etCant.getText().toString()) + 1;
				} catch (NumberFormatException e) {
					etCantValue = 1;
				}
				// Field, photo and database are updated together so the row and a later rebind
				// agree; with 4 in the field the click stores 5.
				holder.etCant.setText(Integer.toString(etCantValue));
				photo.setAmount(etCantValue);
				DataManager.getInstance().updatePhotoImagenaIdInDataBase(photo, photo.getRowId(),CartPhotosFragment.cartItem.getItemName());
			}			
		});	
		
		// Set after the listeners so a recycled row shows this photo's saved amount, including
		// changes made by the buttons.
		holder.etCant.setText(Integer.toString(photo.getAmount()));
	
		return convertView;
	}
	
    /**
     * Deletes the file at the photo's path only when external storage reports MEDIA_MOUNTED; in
     * any other state, or when File.delete fails, it returns false.
     */
    public boolean deletePhotoInDeviceFolder(Photo photo){
	   
    	boolean isDeleted = false;

    	//check for external storage availability
    	String state = Environment.getExternalStorageState();
    	if ( Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
    		File toDelete = new File(photo.getPath());
    		isDeleted = toDelete.delete();
    	}
    	
    	return isDeleted;
    }	
    
    public void setCartItem(String cartName){
    	this.cartName = cartName;
    }
    
    public void setListsize(int size){
    	listSize = size;
    }
    
	/**
	 * Caches the row's views in its tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		TextView tvName;
		ImageView ivPhoto;
		ImageView ivRemove;
		Button btnMinus;
		Button btnPlus;
		EditText etCant;
		ImageView ivRowArrow;	
	}
	
}
