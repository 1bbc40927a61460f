/*
 * DataManager is a lazily created singleton that the app calls for its data. Most methods hand off
 * to the DatabaseManager singleton (local tables of products, vouchers, cart items and photos), to
 * ApiMethods and HttpConnector (web service, Facebook session and Instagram photos), or to
 * ImageHelper (device gallery). At startup, LoadMainData reads the product and voucher tables. If
 * either table is empty, refreshDataFromWS fetches the main JSON, parses it, splits voucher names
 * and rewrites the tables, and LoadMainData then reads them again. Callers share the cached lists
 * and the two flags through this single instance.
 */
package com.quavavex.imagena.datamanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;

import com.quavavex.imagena.beans.Album;
import com.quavavex.imagena.beans.CartSizeItem;
import com.quavavex.imagena.beans.Photo;
import com.quavavex.imagena.beans.ProductoCopia;
import com.quavavex.imagena.beans.User;
import com.quavavex.imagena.beans.Voucher;
import com.quavavex.imagena.database.DatabaseManager;
import com.quavavex.imagena.device.ImageHelper;
import com.quavavex.imagena.interfaces.onDataLoaded;
import com.quavavex.imagena.service.ApiMethods;
import com.quavavex.imagena.service.HttpConnector;
import com.quavavex.imagena.service.JsonParser;
import com.facebook.Session;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * DataManager es la clase que se encarga de ejecutar todas las llamadas a las interface
 * necesarias para realizar los respectivos procesos de negocio de la aplicación
 * todas las llamadas al Web Service deben ser llamadas desde aquí
 */
@SuppressLint("NewApi")
public class DataManager{

	//Lista de Items copias e Imagenes copia
	private ArrayList<ProductoCopia> productoList ;
	/**
	 * Filled only by LoadMainData. refreshDataFromWS declares a local of the same name, so a
	 * refresh writes to the database and leaves this field as it was.
	 */
	private ArrayList<Voucher> voucherList;
	
	
	/**
	 * Only setUploadingPhotos changes this flag and only isUploadingPhotos reads it; nothing else
	 * in this class checks it.
	 */
	private boolean isUploadingPhotos = false;
	//Bandera que indica si la sesión está activa o ha finalizado
	private boolean isTokenValid;
 	
	private static DataManager instance = null;
	
	//lista de albumes
	private ArrayList<Album> galleryAlbumList;
	//lista de fotos
	private ArrayList<Photo> photoList;

	/**
	 * Protected, so code outside the package that is not a subclass has to go through getInstance.
	 */
	protected DataManager() {
	}

	/**
	 * Este es el método que se utiliza para instanciar el DataManager en la clase
	 * que se desea utilizar
	 * @return la intancia del DataManager
	 */
	public static DataManager getInstance() {
		// The instance is built on the first call and returned on every later call, so the cached
		// lists and flags are shared by all callers.
		if (instance == null) {
			instance = new DataManager();
		}
		return instance;
	}
	
	public void LoadMainData(onDataLoaded listener){
		// If the database is not open, the method reports false and does not try the web service.
		if(DatabaseManager.getInstance().db!=null){
			this.productoList = DatabaseManager.getInstance().readProductCopia();
			this.voucherList = DatabaseManager.getInstance().readProductVoucher();
				// Both tables need at least one row. If either is empty, the web service is asked
				// once.
				if(this.productoList.size()>0 && voucherList.size()>0){
					if(listener!=null)
					listener.onMainDataLoaded(true);	
				}else{
					// refreshDataFromWS is given no listener, so the listener hears once: after
					// the refresh, this method rereads the tables and reports whether both were
					// filled.
					refreshDataFromWS((onDataLoaded) null);
					this.productoList = DatabaseManager.getInstance().readProductCopia();
					this.voucherList = DatabaseManager.getInstance().readProductVoucher();
					if(this.productoList.size()>0 && voucherList.size()>0){
						if(listener!=null)
						listener.onMainDataLoaded(true);	
					}else{
						if(listener!=null)
						listener.onMainDataLoaded(false);	
					}
				}
		}else{
			if(listener!=null)
			listener.onMainDataLoaded(false);
		}
	}
	
	public void refreshDataFromWS(onDataLoaded listener){
		
		//traigo del ws
		String responseJson = ApiMethods.getMaindata();
		// A null response leaves both tables untouched.
		if(responseJson != null){
			
			ArrayList<ProductoCopia> produList = JsonParser.getProductosFromJson(responseJson);
			ArrayList<Voucher> voucherList = JsonParser.getVouchersFromJson(responseJson);
			// Names are split before insertion, so the stored vouchers already carry the separate
			// description.
			splitNameAndDescription(voucherList);
			// The table is reset only just before a non-empty insert. If the JSON holds 3 products
			// and 0 vouchers, the products are replaced and the old vouchers are kept.
			if(produList.size()>0){
				DatabaseManager.getInstance().resetProductoCopias();	
				for (ProductoCopia productoCopia : produList) {
					DatabaseManager.getInstance().insertProductCopia(productoCopia);
				}
			}
			if(voucherList.size()>0){
				DatabaseManager.getInstance().resetProductoVouchers();	
				for (Voucher voucher : voucherList) {
					DatabaseManager.getInstance().insertProductVoucher(voucher);
				}
			}
			// True means only that a response arrived; it is reported even when both parsed lists
			// were empty.
			if(listener!=null)
			listener.onMainDataLoaded(true);
		}else{
			// Both branches report false, so the result is the same whether or not the product
			// table still has rows.
			if(DatabaseManager.getInstance().readProductCopia()!=null && DatabaseManager.getInstance().readProductCopia().size()>0 ){
				if(listener!=null)
				listener.onMainDataLoaded(false);
			}else{
				if(listener!=null)
				listener.onMainDataLoaded(false);
			}
		}
	}
	
	/**
	 * Runs the same parse-and-store steps on a response the caller already holds. There is no
	 * listener, and a null response does nothing.
	 */
	public void refreshDataFromWS(String responseJson){
		if(responseJson != null){
			ArrayList<ProductoCopia> produList = JsonParser.getProductosFromJson(responseJson);
			ArrayList<Voucher> voucherList = JsonParser.getVouchersFromJson(responseJson);
			splitNameAndDescription(voucherList);
			if(produList.size()>0){
				DatabaseManager.getInstance().resetProductoCopias();	
				for (ProductoCopia productoCopia : produList) {
					DatabaseManager.getInstance().insertProductCopia(productoCopia);
				}
			}
			if(voucherList.size()>0){
				DatabaseManager.getInstance().resetProductoVouchers();	
				for (Voucher voucher : voucherList) {
					DatabaseManager.getInstance().insertProductVoucher(voucher);
				}
			}			
		}
	}
	
	/**
	 * Separa el nombre del voucher en nombre y descripción usando el carácter "|"
	 */
	public void splitNameAndDescription(ArrayList<Voucher> voucherList){
		for (Voucher voucher : voucherList) {
			String[] result;
			// Only names that contain a bar are changed. For example, "Album|Glossy" becomes name
			// "Album" with description "Glossy", and any text after a second bar is dropped.
			if(voucher.getNombre().contains("|")){
				result = voucher.getNombre().split("\\|");
	        	voucher.setNombre(result[0]); //name
	        	// String.split drops trailing empty pieces, so "Album|" gives a single element and
	        	// the description is left unchanged. "|Glossy" gives an empty name and description
	        	// "Glossy".
	        	if(result.length>1)
	        		voucher.setNombreDesc(result[1]);
			}
		}
	}
	
	/**
	 * Este es el método para obtener la lista de copias
	 * @return <ArrayList de ItemCopia> que contiene la lista de copias.
	 */
	public ArrayList<ProductoCopia> getCopiasList(ContextWrapper ctx){
		return (DatabaseManager.getInstance().readProductCopia());
	}
	
	/**
	 * Este es el método para obtener la lista de vouchers
	 * @return <ArrayList de Voucher> que contiene la lista de vouchers.
	 */
	public ArrayList<Voucher> getVouchersList(){
		return (DatabaseManager.getInstance().readProductVoucher());
	}
	
	/**
	 * Llama a la lista de items dentro del carrito
	 */
	public ArrayList<CartSizeItem> getCartItemList(){
		return DatabaseManager.getInstance().readCartSizeItem();
	}
	
	public CartSizeItem getCartItem(String cartItemName){
		return DatabaseManager.getInstance().readCartItem(cartItemName);
	}
	
	public boolean getCartItemIfExist(String cartItemName) {
		return DatabaseManager.getInstance().readCartItemIfExists(cartItemName);
	}
	
	public int getCartItemPhotosAmountIfExists(String cartItemName){
		return DatabaseManager.getInstance().readCartItemPhotosAmountIfExists(cartItemName);
	}
	
	public ArrayList<Photo> getCartItemPhotoList(String id){
		return DatabaseManager.getInstance().readPhoto(id);
	}
	
	public boolean checkAllPhotosUploaded(String id){
		// A photo counts as uploaded once its Imagena id is non-zero. An item with no photos
		// returns true.
		boolean allPhotosUploaded = true;
		ArrayList<Photo> photoList = DatabaseManager.getInstance().readPhoto(id);
		for(Photo photo : photoList){
			if(photo.getImagenaId()==0){
				allPhotosUploaded = false;
				break;
			}
		}
		return allPhotosUploaded;
	}
	
	public void insertCartItemInDataBase(CartSizeItem item){
		DatabaseManager.getInstance().insertCartSizeItem(item);
	}	
	
	public void insertPhotoInDataBase(Photo photoItem, String cartItemName){
		DatabaseManager.getInstance().insertPhoto(photoItem,cartItemName);
	}
	
	public void updateCartItemInDataBase(CartSizeItem item)	{
		DatabaseManager.getInstance().updateCartSizeItem(item);
	}
	
	public void updateCartItemPhotosAmountInDataBase(CartSizeItem item,String cartItemName,int photosAmount){
		DatabaseManager.getInstance().updateCartItemPhotosAmount(item, cartItemName, photosAmount);
	}		
	
	public void updatePhotoImagenaIdInDataBase(Photo photo,Long rowId,String itemName){
		DatabaseManager.getInstance().updatePhotoImagenaId(photo, rowId, itemName);
	}
	
	public void deleteCartItem(String cartItemName){
		DatabaseManager.getInstance().deleteCartItem(cartItemName);
	}
	
	public void deletePhoto(long rowId, String cartItemName){
		DatabaseManager.getInstance().deletePhoto(rowId);
		// Photos are counted again after the delete. When the item's last photo is removed, the
		// cart item itself is also deleted, so no empty item stays in the cart.
		int imagesAmount = DatabaseManager.getInstance().readPhoto(cartItemName).size();
		if(imagesAmount==0){
			DatabaseManager.getInstance().deleteCartItem(cartItemName);	
		}
	}
	
	public void deleteCartItemTable(){
		DatabaseManager.getInstance().resetCartItems();
	}
	
	public void deleteCartPhotoTable(){
		DatabaseManager.getInstance().resetCartPhotos();		
	}
	
	/**
	 * Este es el método para obtener la lista de items desde el web service
	 * @return <ArrayList> que contiene los items de la lista.
	 */
	public ArrayList<ProductoCopia> getProductsListFromWS() {
		// Any exception is printed and swallowed, and null is returned, so callers must check for
		// null.
		ArrayList<ProductoCopia> productsList = null;
		try{
			productsList = ApiMethods.getProductsList();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return productsList;
	}

	public ArrayList<Voucher> getVouchersListFromWS() {
		// As with products, a failure gives null rather than an empty list.
		ArrayList<Voucher> vouchersList = null;
		    try {
		 
		    	vouchersList = ApiMethods.getVouchersList();
		    } catch (Exception ex) {
		        ex.printStackTrace();
		        //ocurrio error
		    }

		return vouchersList;
	}

	public ArrayList<Album> getAlbumList(Session session){
    	return HttpConnector.sendRequests(session);
    }
    
	public Album getPhotoList(Session session,Album item){
    	return HttpConnector.sendPhotosRequest(session,item);
    }
    
	public Album getPhotoListFromInstagram(String accessToken) {
        
		Album instagramAlbum = null;
		// Null is returned when the Instagram request throws.
		try{
			instagramAlbum = ApiMethods.getPhotoListFromInstagram(accessToken);
        } catch (Exception ex) {
            ex.printStackTrace();
            //ocurrio error
        }

	  return instagramAlbum;
	}

	public Bitmap getPhotoBitmap(Photo item){
		return HttpConnector.getPhotoBitmap(item);
	}
	
	public HttpURLConnection getImagenaPhotoUploadConnection(String boundarySeq, int fileSize){
		HttpURLConnection con = null;
		// Null is returned if the upload address does not form a valid URL.
		try {
			URL url_des = new URL(ApiMethods.getPhotoUpload());
			con = HttpConnector.establishConnection(url_des, boundarySeq, fileSize);
		}catch(MalformedURLException ex){
			ex.printStackTrace();
		}
		return con;
	}
	
	public boolean isTokenValid() {
		return isTokenValid;
	}

	/**
	 * Callers set this to record whether the session is still active. Nothing in this class reads
	 * it before making a web service call.
	 */
	public void setTokenValid(boolean isTokenValid) { 
		this.isTokenValid = isTokenValid;
	}
	
	public User login(String emailStr, String password){
		return ApiMethods.login(emailStr, password);
	}

	public boolean logout(String token){
		return ApiMethods.logout(token);
	
	}
	
	public User register(String name, String lastName,String email, String pass,String passConfirm) {
		return ApiMethods.register(name, lastName, email, pass, passConfirm);
	}
	
	/**
	 * Sends the cart built from a photo list. The voucher overload below sends a single voucher
	 * instead, and both return ApiMethods' int result unchanged.
	 */
	public int connectAndCreateCartJson(String userToken, ArrayList<Photo> photoList) {
		return ApiMethods.connectAndCreateCartJson(userToken, photoList);
	}	

	public int connectAndCreateCartJson(String userToken, Voucher voucher ) {
		return ApiMethods.connectAndCreateCartJson(userToken,voucher);
	}	
	
	public ArrayList<Album> getAlbumListFromDevice(Context context){
		// The device album list is cached in galleryAlbumList as well as returned.
		this.galleryAlbumList = ImageHelper.ListFolder(context);
		return this.galleryAlbumList;
	}
	
	public ArrayList<Photo> getPhotoListFromDeviceAlbum(String albumName,Context context) {
		// This method and setPhotoListFromDeviceAlbum both overwrite the same photoList field, so
		// the field holds whichever list was loaded last.
		this.photoList = ImageHelper.getImagesFromFolder(albumName, context);
		return this.photoList;
	}

	/*
	 * Toma la lista de fotos del album ya cargado
	 */
	public void setPhotoListFromDeviceAlbum(Album album){
		// Reuses the photos ImageHelper.ListFolder already attached to the album, so the media
		// store is not queried again.
		this.photoList = album.getPhotoList();
	}
	
	public Bitmap getRealSizePhoto(Context context,String albumName,String photoName){
		return ImageHelper.getRealSizePhoto(context, albumName, photoName);
	}
	
	public Bitmap getTempCroppedPhoto(Photo photo){
		return ImageHelper.getTempCroppedPhoto(photo);
	}
	
	public boolean isUploadingPhotos() {
		return isUploadingPhotos;
	}

	public void setUploadingPhotos(boolean isUploadingPhotos) {
		// Set by callers around a photo upload. Because the instance is shared, every screen sees
		// the same value.
		this.isUploadingPhotos = isUploadingPhotos;
	}
}
