package com.quavavex.imagena.beans;

import android.graphics.Bitmap;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Un álbum de fotos del dispositivo, de Facebook o de Instagram. La portada es un enlace (redes
 * sociales) o un bitmap (galería del dispositivo), que no se serializa.
 */
public class Album implements Serializable{
	private static final long serialVersionUID = 1L;
	private String albumName;
	private String coverPhotoLink;
	private int photosAmount;
	private transient Bitmap coverPhotoBitmap;
	private String link;
	private ArrayList<Photo> photoList;

	public String getAlbumName() {
		return albumName;
	}
	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}
	public String getCoverPhotoLink() {
		return coverPhotoLink;
	}
	public void setCoverPhotoLink(String coverPhotoLink) {
		this.coverPhotoLink = coverPhotoLink;
	}
	public int getPhotosAmount() {
		return photosAmount;
	}
	public void setPhotosAmount(int photosAmount) {
		this.photosAmount = photosAmount;
	}
	public Bitmap getCoverPhotoBitmap() {
		return coverPhotoBitmap;
	}
	public void setCoverPhotoBitmap(Bitmap coverPhotoBitmap) {
		this.coverPhotoBitmap = coverPhotoBitmap;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public ArrayList<Photo> getPhotoList() {
		return photoList;
	}
	public void setPhotoList(ArrayList<Photo> photoList) {
		this.photoList = photoList;
	}
}
