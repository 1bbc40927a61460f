/*
 * Serializable cart entry for one print size, holding its name, photos, photo count, saved-to-file
 * flag and price. It travels inside fragment Bundle arguments, so the Photo objects in its list
 * must be serializable as well.
 */
package com.quavavex.imagena.beans;

import java.io.Serializable;
import java.util.ArrayList;

public class CartSizeItem implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * Acts as the key for the item: CartItemsFragment matches it against product names to price
	 * the item, and DataManager looks up and deletes items by it.
	 */
	private String itemName;
	private ArrayList<Photo> photoList;
	/**
	 * Stored on its own and not derived from photoList; CartItemsFragment prices items by summing
	 * each Photo's amount instead.
	 */
	private int photosAmount;
	private boolean savedInFile;
	private double price;
	
	public String getItemName() {
		return itemName;
	}
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public int getPhotosAmount() {
		return photosAmount;
	}
	public void setPhotosAmount(int amount) {
		this.photosAmount=amount;
		
	}
	public ArrayList<Photo> getPhotoList(){
		return this.photoList;
	}
	
	public void setPhotoList(ArrayList<Photo> photoList){
		this.photoList=photoList;
	}
	public boolean isSavedInFile() {
		return savedInFile;
	}
	public void setSavedInFile(boolean savedInFile) {
		this.savedInFile = savedInFile;
	}
	/**
	 * @return the price
	 */
	public double getPrice() {
		return price;
	}
	/**
	 * @param price the price to set
	 */
	public void setPrice(double price) {
		this.price = price;
	}
	
	

}
