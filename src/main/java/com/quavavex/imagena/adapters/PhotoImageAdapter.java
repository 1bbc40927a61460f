/*
 * Backs a photo grid: each cell shows a thumbnail, loaded through ImageLoader when the source
 * starts with "http" and from ImageHelper otherwise, with overlays for selected and cropped
 * photos. A tap toggles the photo's selection and then updates the Photo, a per-index flag list,
 * the selected count, the selected-photo list and the static cart list keyed by the current
 * spinner item name, before retitling the activity. A long tap opens PhotoEditActivity for a
 * result, passing the photo, its position and, when the size name yields two sides, an aspect
 * ratio. The context is cast to PhotoGridActivity, and its static menu, spinner id and spinner
 * item are read throughout.
 */
package com.quavavex.imagena.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavavex.imagena.R;
import com.quavavex.imagena.activities.PhotoEditActivity;
import com.quavavex.imagena.activities.PhotoGridActivity;
import com.quavavex.imagena.beans.CartSizeItem;
import com.quavavex.imagena.beans.Photo;
import com.quavavex.imagena.device.ImageHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhotoImageAdapter extends BaseAdapter {
	
	private Context mContext;
	private ImageLoader imageLoader;
	
	/**
	 * One flag per photo index, sized from the data when the adapter is built or
	 * setThumbSelectedOnesAmount runs; the tap handler reads it, not Photo.isSelected, to choose
	 * between selecting and deselecting.
	 */
	private ArrayList<Boolean> mThumbSelectedOnes;
	
	/**
	 * Stays 0 until setItemHeight is called; getView compares each cell's height with it.
	 */
	private int mItemHeight = 0;
	private ViewGroup.LayoutParams mImageViewLayoutParams;
	/**
	 * Raised by each selecting tap and lowered by each deselecting tap, never below 0; it drives
	 * the title and the counts of new cart items.
	 */
	private int selectedItems = 0;
	
	private List<Photo> _photoData;
	public Photo photo;
	/**
	 * Reset by every constructor, so a new adapter drops the cart items built by an earlier one;
	 * items are matched by name.
	 */
	public static ArrayList<CartSizeItem> adapterCartSizeItemList;
	private List<Photo> selectedPhotoList;
	private LayoutInflater inflater = null;
	
	private ArrayList<Boolean> itemAddedToCart;
	/**
	 * While true, getView hides every selection check; setAllSelectedChecksToFalse sets it and the
	 * next tap made with a count of 0 clears it.
	 */
	private Boolean addItemSelected = false;
	
	public static final int REQUEST_CODE_CROP_IMAGE = 3;
	
	/**
	 * These are static. Each long click parses the sides again; the aspect values keep the last
	 * ones calculated.
	 */
	public static int xCentimeters = 0;
	public static int yCentimeters = 0;
	public static int aspectXFromCentimeters = 0;
	public static int aspectYFromCentimeters = 0;
	
	/**
	 * Keeps the given list itself, so later changes to it show in getCount.
	 */
	public PhotoImageAdapter(Context c, List<Photo> data) {
		mContext = c;
		imageLoader = ImageLoader.getInstance();

		mImageViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		this._photoData = data;
		selectedPhotoList = new ArrayList<Photo>();
		adapterCartSizeItemList = new ArrayList<CartSizeItem>();
		setThumbSelectedOnesAmount();
		inflater  = LayoutInflater.from(mContext);
	}
	
	/**
	 * Returns early on an unchanged height; otherwise it builds new layout params and redraws the
	 * grid.
	 */
	public void setItemHeight(int height) {
		if (height == mItemHeight) {
			return;
		}
		mItemHeight = height;
		mImageViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mItemHeight);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return _photoData.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	public String getSelectedItems(){
		return Integer.toString(this.selectedItems);
	}
	public int getIntSelectedItems(){
		return this.selectedItems;
	}

	public class ViewHolder {
		ImageView imageView;
		ImageView croppedCheck;
		ImageView selectedCheck;
		TextView tvAlbumName;
		View titleView;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.grid_view_cell,  null);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.iv_thumb);
			holder.croppedCheck = (ImageView) convertView.findViewById(R.id.cropped_check);
			holder.selectedCheck = (ImageView) convertView.findViewById(R.id.selected_check);
			holder.titleView = convertView.findViewById(R.id.title_view);
			holder.tvAlbumName = (TextView) convertView.findViewById(R.id.tv_title);
			holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Final copies so the listeners below can capture this cell's index and holder.
		final int pos = position;
		final ViewHolder clickHolder = holder;
		// Overwritten on every cell drawn, so it holds the last photo rendered, not the one
		// tapped.
		photo = _photoData.get(position);
		try {
			if (photo.getSource().startsWith("http")) {
				imageLoader.displayImage(_photoData.get(position).getSource(), holder.imageView);
			} else {
				holder.imageView.setImageBitmap(ImageHelper.getThumbnail(this.mContext, photo));
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A recycled cell does not keep the previous photo's picture.
			holder.imageView.setImageDrawable(null);
		}
		
		if (photo.isSelected()) {
			holder.selectedCheck.setVisibility(View.VISIBLE);
		} else {
			holder.selectedCheck.setVisibility(View.GONE);
		}

		if (photo.isCropped()) {
			holder.croppedCheck.setVisibility(View.VISIBLE);
		} else {
			holder.croppedCheck.setVisibility(View.GONE);
		}

		holder.imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v.setFocusable(true);
				clickHolder.imageView.setFocusable(true);
				
				CartSizeItem cartSizeItem = new CartSizeItem();
				
				// On the first tap after the count reached 0, checks are shown again and the add
				// menu item is enabled.
				if (selectedItems == 0) {
					addItemSelected = false;
				    setAddMenuItemEnabled();
				}
				if (!mThumbSelectedOnes.get(pos)) {
					clickHolder.selectedCheck.setVisibility(View.VISIBLE);
					_photoData.get(pos).setSelected(true);
					_photoData.get(pos).setAmount(1);
					// The product comes from the activity's current spinner id; deselecting resets
					// it to 0.
					_photoData.get(pos).setProductId(PhotoGridActivity.actualSpinnerId);
					_photoData.get(pos).setToUpdate(true);
					mThumbSelectedOnes.set(pos, true);
					selectedItems ++;
					addPhotoSelectedToList();
					createOrUpdateCartItem(cartSizeItem);
				} else {
					clickHolder.selectedCheck.setVisibility(View.GONE);
					_photoData.get(pos).setSelected(false);
					_photoData.get(pos).setAmount(0);
					_photoData.get(pos).setProductId(0);
					_photoData.get(pos).setToUpdate(false);
					mThumbSelectedOnes.set(pos, false);
					// The guard keeps the count at 0 or more; the lists are only updated when it
					// drops.
					if (selectedItems > 0) {
						selectedItems --;
						deletePhotoUnselectedFromList();
						createOrUpdateCartItem(cartSizeItem);
					}
				}
				// One selection gives the singular title, more give the plural, and none restores
				// the spinner item's name.
				if (selectedItems == 1) {
					((PhotoGridActivity) mContext).setTitle(Integer.toString(selectedItems) + " Seleccionada");
				} else if (selectedItems > 1) {
					((PhotoGridActivity) mContext).setTitle(Integer.toString(selectedItems) + " Seleccionadas");
				} else if (selectedItems == 0) {
					((PhotoGridActivity) mContext).setTitle(PhotoGridActivity.actualSpinnerItem);
				}
				
			}
		});
		
		holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Intent photoEditIntent = new Intent(mContext, PhotoEditActivity.class);
				photoEditIntent.putExtra("photo", _photoData.get(pos));
				photoEditIntent.putExtra("position", pos);
		
				// The first two numbers of the size name are its sides: "13x18" gives x=13 and
				// y=18, "9x13" x=9 and y=13. A side that is missing stays 0.
				Pattern pattern = Pattern.compile("(\\d+)");
				Matcher matcher = pattern.matcher(PhotoGridActivity.actualSpinnerItem);
				// Reset before parsing, so sides from an earlier long tap are not reused.
				xCentimeters = 0;
				yCentimeters = 0;
				
				// Stops after two numbers or when the name holds no more digits.
				for (int i = 0; i < 2 && matcher.find(); i++) {
					if (i == 0) {
						xCentimeters = Integer.parseInt(matcher.group());
					} else {
						yCentimeters = Integer.parseInt(matcher.group());
					}
				    System.out.println(matcher.group());
				}
				
				// Aspect extras are added only when both sides are found; "A4" gives x=4 and y=0,
				// so none are sent.
				if (xCentimeters != 0 && yCentimeters != 0) {
					calculateAspectRatio();
					photoEditIntent.putExtra("aspectXFromCentimeters", aspectXFromCentimeters);
					photoEditIntent.putExtra("aspectYFromCentimeters", aspectYFromCentimeters);
				}
				
				((PhotoGridActivity) mContext).startActivityForResult(photoEditIntent, REQUEST_CODE_CROP_IMAGE);
				
				return true;
			}});
		
		// Overrides the selected state set above while checks are hidden after a reset.
		if (addItemSelected) {
			holder.selectedCheck.setVisibility(View.GONE);
		}
		
		// New params are set only on a height mismatch, which avoids a layout pass on each bind.
		if (holder.imageView.getLayoutParams().height != mItemHeight) {
			holder.imageView.setLayoutParams(mImageViewLayoutParams);
		  }
		
		// The label is filled with the position but then hidden with its title view.
		holder.tvAlbumName.setText(Integer.toString(position));
		holder.tvAlbumName.setVisibility(View.GONE);
		holder.titleView.setVisibility(View.GONE);
		return convertView;
	}

	/**
	 * Picks the ratio from the first side: x=20 gives 2:3 through the first branch, and x=13 gives
	 * 5:7 through the second.
	 */
	protected void calculateAspectRatio() {
		if (xCentimeters % 10 == 0) {
			// Es un cuadro 10x15
			aspectXFromCentimeters = 2;
			aspectYFromCentimeters = 3;
		} else if (xCentimeters % 13 == 0) {
			// Es un cuadro 13x18			
			aspectXFromCentimeters = 5;
			aspectYFromCentimeters = 7;
		} else {
			aspectXFromCentimeters = xCentimeters;
			// For a side with no match, say 9, this gives 9 and (int)(9 / 0.71428571) = 12.
			aspectYFromCentimeters = (int) (xCentimeters / 0.71428571);
		}
	}

	/**
	 * Clears every index flag and photo flag, cropped included, and zeroes the count; the selected
	 * list and the cart are left as they were.
	 */
	public void setAllSelectedChecksToFalse(){
		for (int i = 0; i < mThumbSelectedOnes.size(); i++) {
			mThumbSelectedOnes.set(i, false);
		}
		this.selectedItems = 0;
		for (Photo photo : _photoData) {
			photo.setSelected(false);
			photo.setCropped(false);
		}
		this.addItemSelected = true;
	}
	
	/**
	 * Enables only the item with id add in the activity's static menu.
	 */
	public void setAddMenuItemEnabled() {
		Menu menu = PhotoGridActivity.photoGridMenu;
		for (int i = 0; i < menu.size(); i++){
		    MenuItem item = menu.getItem(i);
		    if (item.getItemId() == R.id.add){
		        item.setEnabled(true);
		    }
		}
	}
	
	/**
	 * When the cart is empty or has no item with the current spinner name, every selected photo is
	 * appended; when such an item exists, only the selected photos missing from its list are
	 * appended.
	 */
	public void addPhotoSelectedToList() {
		Boolean itemFound = false;
		if (adapterCartSizeItemList.size() == 0) {
			addPhotoToNewItem();
		} else {
			for (CartSizeItem oneCartItem : adapterCartSizeItemList) {
				if (TextUtils.equals(oneCartItem.getItemName(), PhotoGridActivity.actualSpinnerItem)) {
					itemFound = true;
					for (Photo onePhoto : _photoData) {
						if (!oneCartItem.getPhotoList().contains(onePhoto)) {
							if (onePhoto.isSelected()) {
								selectedPhotoList.add(onePhoto);
							}
						}
					}
				}
			}
			if (!itemFound) {
				addPhotoToNewItem();
			}
		}
	}
	
	/**
	 * Gives every photo in the selected list the given product id.
	 */
	public void updateSizeSelectedItems(int id) {
		for (Photo photo : selectedPhotoList) {
			photo.setProductId(id);
		}
	}
	
	public void addPhotoToNewItem() {
		for (Photo onePhoto : _photoData) {
			if (onePhoto.isSelected()) {
				this.selectedPhotoList.add(onePhoto);
			}
		}
	}
	
	// Removes the first unselected photo still present in the selected list
	public void deletePhotoUnselectedFromList() {
		// The labeled break ends both loops after the first removal, so a call removes at most one
		// photo.
		photoLoop:
		for (Photo onePhoto : _photoData) {
			if (selectedPhotoList.size() > 0 && !onePhoto.isSelected()) {
				for (Photo oneSelectedPhoto : selectedPhotoList) {
					if (oneSelectedPhoto.getPhotoName() == onePhoto.getPhotoName()) {
						this.selectedPhotoList.remove(onePhoto);
						break photoLoop;
					}
				}
			}
		}
	}
	
	/**
	 * A null argument does nothing. A new item counts selectedItems, while a matching item counts
	 * the selected list's size and is marked unsaved; every item with the same name is updated.
	 */
	public void createOrUpdateCartItem(CartSizeItem cartSizeItem) {
		Boolean itemFound = false;
		if (cartSizeItem != null) {
			cartSizeItem.setItemName(PhotoGridActivity.actualSpinnerItem);
			if (adapterCartSizeItemList.size() == 0) {
				cartSizeItem.setPhotosAmount(this.selectedItems);
				cartSizeItem.setPhotoList((ArrayList)this.selectedPhotoList);
				adapterCartSizeItemList.add(cartSizeItem);
			} else {
				for (CartSizeItem oneCartItem : adapterCartSizeItemList) {
					if (TextUtils.equals(oneCartItem.getItemName(), cartSizeItem.getItemName())) {
						itemFound = true;
						oneCartItem.setPhotosAmount(selectedPhotoList.size());
						oneCartItem.setPhotoList((ArrayList)selectedPhotoList);
						oneCartItem.setSavedInFile(false);
					}
				}
				if (!itemFound) {
					cartSizeItem.setPhotosAmount(this.selectedItems);
					cartSizeItem.setPhotoList((ArrayList)selectedPhotoList);
					adapterCartSizeItemList.add(cartSizeItem);
				}
			}
		}
	}
	
	/**
	 * Removes every cart item whose name matches, not only the first.
	 */
	public void deleteCartItem(CartSizeItem cartSizeItem) {
		Iterator<CartSizeItem> iterator = adapterCartSizeItemList.iterator();
		while (iterator.hasNext()) {
			CartSizeItem oneCartItem = iterator.next();
			if (TextUtils.equals(oneCartItem.getItemName(), cartSizeItem.getItemName())) {
				iterator.remove();
			}
		}
	}
	
	/**
	 * Only the list is replaced; the selection flags on the photos stay as they are.
	 */
	public void setEmptySelectedPhotoList() {
		this.selectedPhotoList=null;
		this.selectedPhotoList= new ArrayList<Photo>();
	}
	
	public void setThumbSelectedOnesAmount() {
		mThumbSelectedOnes = new ArrayList<Boolean>();
		for (int i = 0; i < this._photoData.size(); i++) {
			boolean selected = false;
			mThumbSelectedOnes.add(selected);
		}
	}
	
	/**
	 * Builds one false flag for each spinner item in the activity.
	 */
	public void setItemAddedToCart(){
		this.itemAddedToCart = new ArrayList<Boolean>();
		for (int i = 0; i < PhotoGridActivity.spinnerItems.size(); i++) {
			boolean selected = false;
			this.itemAddedToCart.add(selected);
		}
	}
}
