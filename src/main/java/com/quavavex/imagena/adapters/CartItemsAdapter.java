/*
 * Binds cart entries to rows, one per CartSizeItem, showing the item name, a photo count with a
 * price, and the first photo's thumbnail. The price comes from the ProductoCopia list given at
 * construction: the entry whose name equals the item name supplies a unit price that multiplies
 * the total copy amount. Each getView overwrites the shared itemPrice field, so getItemPrice
 * reports the row bound most recently. Items arrive through ArrayAdapter's own add methods, since
 * the constructor passes no list.
 */
package com.quavavex.imagena.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavavex.imagena.R;
import com.quavavex.imagena.beans.CartSizeItem;
import com.quavavex.imagena.beans.Photo;
import com.quavavex.imagena.beans.ProductoCopia;
import com.quavavex.imagena.device.ImageHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

public class CartItemsAdapter extends ArrayAdapter<CartSizeItem> {

	private Context mContext;
	private ImageLoader imageLoader;
	private LayoutInflater inflater = null;
	private ViewGroup.LayoutParams mImageViewLayoutParams;
	private int mItemHeight = 0;
	private ArrayList<ProductoCopia> mCopiaList;
	private double itemPrice = 0;
	
	/**
	 * The price list is kept as given and read again on every getView, so later changes to it show
	 * on the next rebind.
	 */
	public CartItemsAdapter (Context c, int resource, ArrayList<ProductoCopia> copyPrices){
		super(c,resource);
		mContext = c;
		imageLoader = ImageLoader.getInstance();		
		mImageViewLayoutParams = new RelativeLayout.LayoutParams(80, 80);
		inflater = LayoutInflater.from(mContext);
		mCopiaList = copyPrices;
	}

		
	/**
	 * Holds the value from the last getView call, which resets it to 0 before pricing, so it
	 * depends on which row the list bound last.
	 */
	public double getItemPrice(){
		return itemPrice;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if( convertView == null) {
			 convertView = inflater.inflate(R.layout.row_cart_item,null);
			 holder = new ViewHolder();
			 holder.tvName = (TextView) convertView.findViewById(R.id.tv_item_name);
			 holder.tvDetail = (TextView) convertView.findViewById(R.id.tv_amount);
			 holder.ivPhoto = (ImageView) convertView.findViewById(R.id.iv_photo);
			 holder.ivPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
			 convertView.setTag(holder);
        	
			 // mItemHeight is never changed here and stays 0, so every new row whose image has a
			 // nonzero height gets the fixed 80 by 80 pixel params.
			 if (holder.ivPhoto.getLayoutParams().height != mItemHeight) {
				 holder.ivPhoto.setLayoutParams(mImageViewLayoutParams);
			 }
	        	
	    }
	    else {
	    	holder = (ViewHolder) convertView.getTag();
	    }
	    
		 final CartSizeItem cartSizeItem = getItem(position);
		 String extraStoragePhotoDirectory = mContext.getFilesDir().getPath() + File.separator + "CartFolder";
		 
		 // Sums copy amounts, not photo entries. For example, photos with amounts 3 and 1 at a
		 // unit price of 5.0 give 4 copies and 20.00. If no product name matches, itemPrice is 0.
		 int photosAmount = 0;
		 itemPrice = 0;
		 for(ProductoCopia producto : mCopiaList){
			if(cartSizeItem.getItemName().equals(producto.getNombre())){			
				for(Photo p : cartSizeItem.getPhotoList()){
					photosAmount+=p.getAmount();
				}
				itemPrice = producto.getPrecio()*photosAmount;
			}
		 }
		 
		 holder.tvName.setText(cartSizeItem.getItemName());
		 // The label counts photo entries, not copies: two photos with amounts 3 and 1 read "2
		 // fotos" though the price covers 4 copies. String.format uses the device locale, so the
		 // decimal separator may be a comma.
		 if (cartSizeItem.getPhotoList().size() == 1){
			 holder.tvDetail.setText(Integer.toString(cartSizeItem.getPhotoList().size())+" foto - $"+String.format("%.2f", itemPrice));
		 }
         else if(cartSizeItem.getPhotoList().size() > 1){
        	 holder.tvDetail.setText(Integer.toString(cartSizeItem.getPhotoList().size())+" fotos - $"+String.format("%.2f", itemPrice));
         }
         else{
        	 holder.tvDetail.setText("0 foto");
         }

		
        // An empty photo list makes get(0) throw. The exception is printed, and the row shows no
        // picture rather than a recycled one.
        try {
			// A web source or a cropped photo is read through getThumbnailFromOtherSource from the
			// CartFolder directory by its path; other photos go through getThumbnail.
			if (cartSizeItem.getPhotoList().get(0).getSource().startsWith("http") || cartSizeItem.getPhotoList().get(0).isCropped()) {         		
				if (cartSizeItem.getPhotoList().get(0).isCropped()) {
					holder.ivPhoto.setImageBitmap(ImageHelper.getThumbnailFromOtherSource(mContext.getContentResolver(), extraStoragePhotoDirectory,cartSizeItem.getPhotoList().get(0).getPath()));
				} else {
					holder.ivPhoto.setImageBitmap(ImageHelper.getThumbnailFromOtherSource(mContext.getContentResolver(), extraStoragePhotoDirectory,cartSizeItem.getPhotoList().get(0).getPath()));
				}
			} else {
				holder.ivPhoto.setImageBitmap(ImageHelper.getThumbnail(mContext, cartSizeItem.getPhotoList().get(0)));
			}
		} catch (Exception e) {
			e.printStackTrace();
			holder.ivPhoto.setImageDrawable(null);
		}        	
        
		return convertView;
	}

	
	/**
	 * Holds the row's child views in its tag so a recycled row skips the findViewById lookups.
	 */
	private class ViewHolder {
		TextView tvName;
		TextView tvDetail;
		ImageView ivPhoto;
	}

}
