/*
 * Plain data holder for one chosen photo, moved between screens through Java serialization:
 * PhotoSourceActivity passes an Album carrying its photo list as an Intent extra. ApiMethods reads
 * it when creating the cart and sends only photos whose imagenaId is not 0, each with its amount,
 * productId and cartItem. The Instagram loader fills only two fields: source gets the image URL
 * and photoName gets the Instagram media id.
 */
package com.quavavex.imagena.beans;

import android.graphics.Bitmap;
import java.io.Serializable;

/**
 * Una foto elegida por el usuario: su origen (ruta local o URL http), su copia en el carrito
 * y su estado de subida. El bitmap no se serializa.
 */
public class Photo implements Serializable{
	/**
	 * Keep this value when fields change if previously serialized instances must still load,
	 * because a different value makes their deserialization fail.
	 */
	private static final long serialVersionUID = 1L;
	private long id;
	private long rowId;
	/**
	 * This is the id the service gave the uploaded photo. A value of 0 keeps the photo out of the
	 * cart request.
	 */
	private long imagenaId;
	private String source;
	private String path;
	private String photoName;
	private String cartItem;
	private int amount;
	private int productId;
	private int uploadPercent;
	private boolean cropped;
	private boolean selected;
	private boolean toUpdate;
	private boolean savedInFile;
	/**
	 * This field is transient, so a Photo read back from an Intent extra has a null bitmap.
	 */
	private transient Bitmap bitmap;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getRowId() {
		return rowId;
	}
	public void setRowId(long rowId) {
		this.rowId = rowId;
	}
	public long getImagenaId() {
		return imagenaId;
	}
	public void setImagenaId(long imagenaId) {
		this.imagenaId = imagenaId;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getPhotoName() {
		return photoName;
	}
	public void setPhotoName(String photoName) {
		this.photoName = photoName;
	}
	public String getCartItem() {
		return cartItem;
	}
	public void setCartItem(String cartItem) {
		this.cartItem = cartItem;
	}
	public int getAmount() {
		return amount;
	}
	public void setAmount(int amount) {
		this.amount = amount;
	}
	public int getProductId() {
		return productId;
	}
	public void setProductId(int productId) {
		this.productId = productId;
	}
	public int getUploadPercent() {
		return uploadPercent;
	}
	public void setUploadPercent(int uploadPercent) {
		this.uploadPercent = uploadPercent;
	}
	public boolean isCropped() {
		return cropped;
	}
	public void setCropped(boolean cropped) {
		this.cropped = cropped;
	}
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public boolean isToUpdate() {
		return toUpdate;
	}
	public void setToUpdate(boolean toUpdate) {
		this.toUpdate = toUpdate;
	}
	public boolean isSavedInFile() {
		return savedInFile;
	}
	public void setSavedInFile(boolean savedInFile) {
		this.savedInFile = savedInFile;
	}
	public Bitmap getBitmap() {
		return bitmap;
	}
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
