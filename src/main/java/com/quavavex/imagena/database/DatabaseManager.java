/*
 * Keeps the app's local SQLite store: two product catalogs (copies and vouchers) and a shopping
 * cart of named items whose photo rows point back to an item by its name. One shared instance
 * holds the helper and the writable connection, and init must fill both before any insert, update,
 * delete or read. The CREATE strings are run by DbHelper.onCreate when the database file is first
 * made. Beans become ContentValues through the generate methods and are written with insert or
 * update. Reads query a table and rebuild beans from each cursor row by column position, and
 * reading a cart item also loads its photos through readPhoto.
 */
package com.quavavex.imagena.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavavex.imagena.beans.CartSizeItem;
import com.quavavex.imagena.beans.Photo;
import com.quavavex.imagena.beans.ProductoCopia;
import com.quavavex.imagena.beans.Voucher;

import java.util.ArrayList;
import java.util.Iterator;

public class DatabaseManager {
	
	/**
	 * Created on the first getInstance call, and never replaced afterwards; init writes helper and
	 * db into this object.
	 */
	private static DatabaseManager _instance;
	private DbHelper helper;
	/**
	 * Stays null until init runs, and every data method calls it directly, so any insert, read or
	 * delete made earlier throws NullPointerException.
	 */
	public SQLiteDatabase db;

	
	private static final String PRODUCTO_COPIA_TABLE_NAME = "producto_copia";
    private static final String PRODUCTO_VOUCHER_TABLE_NAME = "producto_voucher";
    private static final String CART_ITEM_TABLE_NAME = "cart_item";
    private static final String CART_ITEM_PHOTO_TABLE_NAME = "cart_item_photo";
    
    private static final String CN_ID = "_id";
	private static final String CN_NOMBRE = "_nombre";
    private static final String CN_NOMBRE_DESC = "_nombre_desc";
	private static final String CN_DESCRIPCION = "_descripcion";
	private static final String CN_ORDEN = "_orden";
	private static final String CN_TIPO_PAPEL = "_tipo_papel";
	private static final String CN_PIXEL_VERTICAL_MIN = "_pixel_vertical_min";
	private static final String CN_PIXEL_HORIZONTAL_MIN = "_pixel_horizontal_min";
	private static final String CN_PIXEL_VERTICAL_RECOMENDADO ="_pixel_vertical_recomendado";
	private static final String CN_PIXEL_HORIZONTAL_RECOMENDADO ="_pixel_horizontal_recomendado";
	private static final String CN_PRECIO = "_precio";
	private static final String CN_IMAGEN = "_imagen";
    private static final String CN_TIPO_PRODUCTO = "_tipo_producto";
    private static final String CN_PRODUCTO_DESTACADO = "_producto_destacado";
    private static final String CN_IMAGEN_MINIATURA = "_imagen_miniatura";
    private static final String CN_IMAGEN_SLIDER = "_imagen_slider";


    // Cart Items
    private static final String CN_CART_ITEM_ID = "_id_item";
    private static final String CN_CART_ITEM_NAME = "_nombre_item";
    private static final String CN_CART_ITEM_AMOUNT = "_cantidad";
    // Cart Item Photos
	private static final String CN_CART_ITEM_PHOTO_ROW_ID = "_id_fila";
	/**
	 * Photo id as given by Photo.getId and nullable, apart from the autoincrement _id_fila row id
	 * that deletePhoto and updatePhotoImagenaId select on.
	 */
	private static final String CN_CART_ITEM_PHOTO_ID = "_id_foto";
    private static final String CN_CART_ITEM_PHOTO_NAME = "_nombre_foto";
	private static final String CN_CART_ITEM_PHOTO_SOURCE = "_source_foto";
	private static final String CN_CART_ITEM_PHOTO_PATH = "_path_foto";
	private static final String CN_CART_ITEM_PHOTO_CROPPED = "_cropped";
	private static final String CN_CART_ITEM_PHOTO_PRODUCT_ID = "_id_producto";
	/**
	 * Same text as CN_CART_ITEM_AMOUNT, but it is a column of the photo table and holds each
	 * photo's own amount.
	 */
	private static final String CN_CART_ITEM_PHOTO_AMOUNT = "_cantidad";
	/**
	 * Set to 1 only when updatePhotoImagenaId rewrites a row and 0 by every other writer;
	 * cursorToPhotoList reads the imagena id only when this is 1.
	 */
	private static final String CN_CART_ITEM_SENT = "_foto_enviada";
	private static final String CN_CART_ITEM_PHOTO_IMAGENA_ID = "_id_imagena";
	
	/**
	 * Holds the owning cart item's name, so photos join to items by this text and not by the
	 * item's numeric _id_item.
	 */
	private static final String CN_CART_ITEM = "_item";

	
    /**
     * There is no primary key, so inserting a product whose id is already stored adds a second
     * row; only resetProductoCopias removes rows.
     */
    public static final String PRODUCTO_COPIA_CREATE_TABLE = "create table "+PRODUCTO_COPIA_TABLE_NAME+" ("+CN_ID+" integer not null," +
    		CN_NOMBRE+" text not null,"+
    		CN_DESCRIPCION+" text,"+
    		CN_ORDEN+" integer," +
    		CN_TIPO_PAPEL+" text," +
    		CN_PIXEL_VERTICAL_MIN+" integer not null," +
    		CN_PIXEL_HORIZONTAL_MIN+" integer not null," +
    		CN_PIXEL_VERTICAL_RECOMENDADO+" integer not null," +
    		CN_PIXEL_HORIZONTAL_RECOMENDADO+" integer not null," +
    		CN_PRECIO+" double not null," +
    		CN_IMAGEN+" text not null"+
    		");";
    
    public static final String PRODUCTO_VOUCHER_CREATE_TABLE = "create table "+PRODUCTO_VOUCHER_TABLE_NAME+" ("+CN_ID+" integer not null," +
        CN_NOMBRE+" text not null,"+
        CN_NOMBRE_DESC +" text,"+
        CN_DESCRIPCION +" text,"+
        CN_ORDEN + " integer," +
        CN_TIPO_PRODUCTO +" text," +
        CN_PRODUCTO_DESTACADO + " text," +
        CN_IMAGEN_MINIATURA + " text not null," +
        CN_IMAGEN_SLIDER + " text not null," +
        CN_PRECIO+" double not null," +
        CN_IMAGEN +" text not null"+
    ");";
    
    /**
     * _nombre_item is not unique, so updateCartItemPhotosAmount and deleteCartItem act on every
     * row carrying the given name.
     */
    public static final String CART_ITEM_CREATE_TABLE = "create table "+CART_ITEM_TABLE_NAME+" ("+CN_CART_ITEM_ID+" integer primary key autoincrement," + // identifica el item
    		CN_CART_ITEM_NAME+" text not null,"+
    		CN_CART_ITEM_AMOUNT +" integer not null"+
    		");";
    
    /**
     * The foreign key points at the item name text and has no ON DELETE clause, so deleting a cart
     * item leaves its photo rows in place.
     */
    public static final String CART_ITEM_PHOTO_CREATE_TABLE = "create table "+CART_ITEM_PHOTO_TABLE_NAME+" ("+CN_CART_ITEM_PHOTO_ROW_ID+" integer primary key autoincrement,"+
    		CN_CART_ITEM_PHOTO_ID +" integer," +
    		CN_CART_ITEM_PHOTO_NAME +" text not null,"+
    		CN_CART_ITEM_PHOTO_SOURCE +" text not null,"+
    		CN_CART_ITEM_PHOTO_PATH +" text not null,"+
    		CN_CART_ITEM_PHOTO_CROPPED +" integer not null,"+
    		CN_CART_ITEM_PHOTO_PRODUCT_ID +" integer not null,"+
    		CN_CART_ITEM_PHOTO_AMOUNT +" integer not null,"+
    		CN_CART_ITEM_SENT + " integer not null,"+
    		CN_CART_ITEM_PHOTO_IMAGENA_ID + " integer," +
    		CN_CART_ITEM +" text not null," +
    		"FOREIGN KEY("+CN_CART_ITEM+") REFERENCES "+CART_ITEM_TABLE_NAME+"("+CN_CART_ITEM_NAME+")"+
			");";


	private DatabaseManager() {
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static DatabaseManager getInstance() {
		if (_instance == null) {
			_instance = new DatabaseManager();
		}
		return _instance;
	}

	/**
	 * Must run once with a Context before anything else; getWritableDatabase opens the file, or
	 * creates it through DbHelper.onCreate on first use. A second call replaces helper and db
	 * without closing the earlier connection.
	 */
	public void init(Context context) {
		DatabaseManager.getInstance().helper = new DbHelper(context);
		DatabaseManager.getInstance().db = DatabaseManager.getInstance().helper.getWritableDatabase();
	}

	public DbHelper getDbHelper() {
		return helper;
	}
	
	 /**
	  * Puts all eleven columns in schema order; the bean's id is stored as given, because the
	  * table has no autoincrement key of its own.
	  */
	 public ContentValues generateProductCopiaContentValues(ProductoCopia productoCopia) {
	        ContentValues values = new ContentValues();
	 		values.put(CN_ID,productoCopia.getId());
	 		values.put(CN_NOMBRE,productoCopia.getNombre());
	 		values.put(CN_DESCRIPCION,productoCopia.getDescripcion());
	 		values.put(CN_ORDEN,productoCopia.getOrden());
	 		values.put(CN_TIPO_PAPEL,productoCopia.getTipoPapel());
	 		values.put(CN_PIXEL_VERTICAL_MIN,productoCopia.getPixelVerticalMin());
	 		values.put(CN_PIXEL_HORIZONTAL_MIN,productoCopia.getPixelHorizontalMin());
	 		values.put(CN_PIXEL_VERTICAL_RECOMENDADO,productoCopia.getPixelVerticalRecomendado());
	 		values.put(CN_PIXEL_HORIZONTAL_RECOMENDADO,productoCopia.getPixelHorizontalRecomendado());
	 		values.put(CN_PRECIO,productoCopia.getPrecio());
	 		values.put(CN_IMAGEN,productoCopia.getImagen());
	        return values;
	    }

    /**
     * The destacado char is stored as one-character text, which cursorToProductoVoucher turns back
     * into a char with charAt(0).
     */
    public ContentValues generateProductVoucherContentValues(Voucher voucher) {
        ContentValues values = new ContentValues();
        values.put(CN_ID,voucher.getId());
        values.put(CN_NOMBRE,voucher.getNombre());
        values.put(CN_NOMBRE_DESC,voucher.getNombreDesc());
        values.put(CN_DESCRIPCION,voucher.getDescripcion());
        values.put(CN_ORDEN,voucher.getOrden());
        values.put(CN_TIPO_PRODUCTO,voucher.getTipoProducto());
        values.put(CN_PRODUCTO_DESTACADO,Character.toString(voucher.getProductoDestacado()));
        values.put(CN_IMAGEN_MINIATURA,voucher.getImagenMiniatura());
        values.put(CN_IMAGEN_SLIDER,voucher.getImagenSlider());
        values.put(CN_PRECIO,voucher.getPrecio());
        values.put(CN_IMAGEN,voucher.getImagen());
        return values;
    }
	    
    /**
     * Holds only the name and photo count; SQLite assigns _id_item itself, and the photos are
     * written separately by insertPhoto or updateCartSizeItem.
     */
    public ContentValues generateCartItemContentValues(CartSizeItem cartSizeItem) {
        ContentValues values = new ContentValues();
        values.put(CN_CART_ITEM_NAME, cartSizeItem.getItemName());
        values.put(CN_CART_ITEM_AMOUNT, cartSizeItem.getPhotosAmount());
        return values;
    }
    
    /**
     * photoNum must be a valid index into the item's photo list. The imagena id is left out and
     * the sent flag is always 0.
     */
    public ContentValues generatePhotoContentValues(CartSizeItem cartSizeItem, int photoNum) {
    	// The imagena id column is left out, so the new row holds null there.
    	ContentValues values = new ContentValues();
    	values.put(CN_CART_ITEM_PHOTO_NAME, cartSizeItem.getPhotoList().get(photoNum).getPhotoName());
    	values.put(CN_CART_ITEM_PHOTO_ID, cartSizeItem.getPhotoList().get(photoNum).getId());
    	values.put(CN_CART_ITEM_PHOTO_SOURCE, cartSizeItem.getPhotoList().get(photoNum).getSource());
    	values.put(CN_CART_ITEM_PHOTO_PATH, cartSizeItem.getPhotoList().get(photoNum).getPath());
    	values.put(CN_CART_ITEM_PHOTO_CROPPED, cartSizeItem.getPhotoList().get(photoNum).isCropped() ? 1 : 0);
    	values.put(CN_CART_ITEM_PHOTO_PRODUCT_ID, cartSizeItem.getPhotoList().get(photoNum).getProductId());
    	values.put(CN_CART_ITEM_PHOTO_AMOUNT, cartSizeItem.getPhotoList().get(photoNum).getAmount());
    	values.put(CN_CART_ITEM_SENT, 0);
    	values.put(CN_CART_ITEM, cartSizeItem.getItemName());
    	return values;    	
    }
    
    /**
     * Unlike generatePhotoContentValues, this writes the imagena id and lets the caller choose the
     * sent flag: insertPhoto passes false and updatePhotoImagenaId passes true.
     */
    public ContentValues generatePhotoListContentValues(Photo photo, String itemName, boolean isSending) {
    	ContentValues values = new ContentValues();
    	values.put(CN_CART_ITEM_PHOTO_NAME, photo.getPhotoName());
    	values.put(CN_CART_ITEM_PHOTO_ID, photo.getId());
    	values.put(CN_CART_ITEM_PHOTO_SOURCE, photo.getSource());
    	values.put(CN_CART_ITEM_PHOTO_PATH, photo.getPath());
    	if(photo.isCropped()){
    		values.put(CN_CART_ITEM_PHOTO_CROPPED, 1);// 1 == true
    	}
    	else{
    		values.put(CN_CART_ITEM_PHOTO_CROPPED, 0);//  0== false
    	}
    	values.put(CN_CART_ITEM_PHOTO_PRODUCT_ID, photo.getProductId());
    	values.put(CN_CART_ITEM_PHOTO_AMOUNT, photo.getAmount());
    	if(isSending){
    		values.put(CN_CART_ITEM_SENT, 1);// 1 == true
    	}
    	else{
    		values.put(CN_CART_ITEM_SENT, 0);//  0== false
    	}
    	values.put(CN_CART_ITEM_PHOTO_IMAGENA_ID, photo.getImagenaId());
    	values.put(CN_CART_ITEM, itemName);
    	return values;    	
    }
    
	
	/**
	 * SQLiteDatabase.insert returns -1 on a constraint failure instead of throwing, and that
	 * result is discarded here.
	 */
	public void insertProductCopia(ProductoCopia productoCopia) {
		db.insert(PRODUCTO_COPIA_TABLE_NAME, null, generateProductCopiaContentValues(productoCopia));
	}

    public void insertProductVoucher(Voucher voucher) {
        db.insert(PRODUCTO_VOUCHER_TABLE_NAME, null, generateProductVoucherContentValues(voucher));
    }

    public void insertCartSizeItem(CartSizeItem cartSizeItem) {
        db.insert(CART_ITEM_TABLE_NAME, null, generateCartItemContentValues(cartSizeItem));
    }

    /**
     * Stores the photo with sent 0; the new row id is not returned, so callers get it back only as
     * rowId through readPhoto.
     */
    public void insertPhoto(Photo photo, String itemName) {
        db.insert(CART_ITEM_PHOTO_TABLE_NAME, null, generatePhotoListContentValues(photo, itemName, false));
    }

    /**
     * Nothing is written when no stored item has exactly this name. Otherwise the stored photo
     * count becomes the item's, and every photo flagged isToUpdate becomes a new row, so a photo
     * flagged on two calls is stored twice.
     */
    public void updateCartSizeItem(CartSizeItem cartSizeItem) {
        // itero todos los cartSizeItems para comparar el nombre con el que queremos insertar
        ArrayList<CartSizeItem> cartSizeItemList = readCartSizeItem();
        // Every stored row is compared, so if two rows share the name, the count update and the
        // photo inserts both run twice.
        for (CartSizeItem temp : cartSizeItemList) {
            // Si ya existia un cartSizeItem entonces no vuelvo a ingregarlo, solamente
            // actualizamos la cantidad de fotos
            if (temp.getItemName().compareTo(cartSizeItem.getItemName()) == 0) {
                // The count has to be set on temp first, because updateCartItemPhotosAmount builds
                // the new row from the item it is given.
                temp.setPhotosAmount(cartSizeItem.getPhotosAmount());
                updateCartItemPhotosAmount(temp, temp.getItemName(), temp.getPhotosAmount());
                // Insertamos las fotos que falten
                for (int i = 0; i < cartSizeItem.getPhotoList().size(); i++) {
                    if(cartSizeItem.getPhotoList().get(i).isToUpdate()){
                        // Goes through generatePhotoContentValues, so the new row gets sent 0 and
                        // a null imagena id; the isToUpdate flag is not cleared here.
                        db.insert(CART_ITEM_PHOTO_TABLE_NAME, null, generatePhotoContentValues(cartSizeItem, i));
                    }
                }
            }
        }
    }

    /**
     * itemName alone picks the rows, and the values written are cartSizeItem's name and photo
     * count; for example, item "A" with 3 photos rewrites every "A" row with count 3.
     */
    public void updateCartItemPhotosAmount(CartSizeItem cartSizeItem, String itemName, int photosAmount) {
		String where = CN_CART_ITEM_NAME+"=?";
		String[] whereArgs = new String[] {itemName};
		db.update(CART_ITEM_TABLE_NAME, generateCartItemContentValues(cartSizeItem), where, whereArgs);
    }

    /**
     * Rewrites every column of one photo row from the photo's current fields and marks it sent, so
     * later reads return its imagena id; for example, rowId 7 gives the where clause "_id_fila=?"
     * with the argument "7".
     */
    public void updatePhotoImagenaId(Photo photo, long rowId, String itemName) {
    	String where = CN_CART_ITEM_PHOTO_ROW_ID+"=?";
		String[] whereArgs = new String[] {Long.toString(rowId)};
		db.update(CART_ITEM_PHOTO_TABLE_NAME, generatePhotoListContentValues(photo, itemName, true), where, whereArgs);
    }
	
	/**
	 * Compares by reference, so it matches only when passed one of the constants themselves, as
	 * both reset methods do; any other string deletes nothing.
	 */
	private void deleteTables(String tableName) {
		if (tableName == PRODUCTO_COPIA_TABLE_NAME) {
            db.delete(PRODUCTO_COPIA_TABLE_NAME,null,null);
        } else if (tableName == PRODUCTO_VOUCHER_TABLE_NAME) {
            db.delete(PRODUCTO_VOUCHER_TABLE_NAME,null,null);
        }
	}
	
	public void resetProductoCopias() {
    	deleteTables(DatabaseManager.PRODUCTO_COPIA_TABLE_NAME);
	}

    public void resetProductoVouchers() {
        deleteTables(DatabaseManager.PRODUCTO_VOUCHER_TABLE_NAME);
    }

    /**
     * Clears only the items; photo rows stay until resetCartPhotos is called.
     */
    public void resetCartItems() {
        db.delete(CART_ITEM_TABLE_NAME, null, null);
    }

    public void resetCartPhotos() {
        db.delete(CART_ITEM_PHOTO_TABLE_NAME, null, null);
    }

    /**
     * Deletes every item row with exactly this name; that item's rows in cart_item_photo are left
     * in place.
     */
    public void deleteCartItem(String itemName){
        String where = CN_CART_ITEM_NAME+"=?";
        String[] whereArgs = new String[] {itemName};
        db.delete(CART_ITEM_TABLE_NAME, where, whereArgs);
    }

    /**
     * Removes a single photo row by its autoincrement id; an unknown id deletes nothing.
     */
    public void deletePhoto(long rowId) {
    	String where = CN_CART_ITEM_PHOTO_ROW_ID+"=?";
        String[] whereArgs = new String[] {Long.toString(rowId)};
        db.delete(CART_ITEM_PHOTO_TABLE_NAME, where, whereArgs);    	
    }

	/**
	 * The query has no selection or order, so it returns all rows in the order SQLite yields them;
	 * an empty table gives an empty list, and the cursor is closed before returning.
	 */
	public ArrayList<ProductoCopia> readProductCopia() {
		ArrayList<ProductoCopia> productoCopiaList = new ArrayList<ProductoCopia>();
		String[] columns = {CN_ID, CN_NOMBRE, CN_DESCRIPCION, CN_ORDEN, CN_TIPO_PAPEL, CN_PIXEL_VERTICAL_MIN, CN_PIXEL_HORIZONTAL_MIN, CN_PIXEL_VERTICAL_RECOMENDADO, CN_PIXEL_HORIZONTAL_RECOMENDADO, CN_PRECIO, CN_IMAGEN};
		Cursor c = db.query(PRODUCTO_COPIA_TABLE_NAME, columns, null,null, null, null, null);
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			ProductoCopia productoCopia = cursorToProductoCopia(c);
			productoCopiaList.add(productoCopia);
		}
		c.close();
		return productoCopiaList;
	}
	
	/**
	 * The indexes follow the columns array in readProductCopia, so changing the order in one place
	 * needs the same change in the other.
	 */
	private ProductoCopia cursorToProductoCopia(Cursor cursor) {
		ProductoCopia productoCopia = new ProductoCopia();
		productoCopia.setId(cursor.getInt(0));
		productoCopia.setNombre(cursor.getString(1));
		productoCopia.setDescripcion(cursor.getString(2));
		productoCopia.setOrden(cursor.getInt(3));
		productoCopia.setTipoPapel(cursor.getString(4));
		productoCopia.setPixelVerticalMin(cursor.getInt(5));
		productoCopia.setPixelHorizontalMin(cursor.getInt(6));
		productoCopia.setPixelVerticalRecomendado(cursor.getInt(7));
		productoCopia.setPixelHorizontalRecomendado(cursor.getInt(8));
		productoCopia.setPrecio(cursor.getDouble(9));
		productoCopia.setImagen(cursor.getString(10));
		return productoCopia;
	}

    /**
     * Works the same way as readProductCopia, over the voucher table.
     */
    public ArrayList<Voucher> readProductVoucher() {
        ArrayList<Voucher> productoVoucherList = new ArrayList<Voucher>();
        String[] columns = {CN_ID, CN_NOMBRE, CN_NOMBRE_DESC, CN_DESCRIPCION, CN_ORDEN, CN_TIPO_PRODUCTO, CN_PRODUCTO_DESTACADO, CN_IMAGEN_MINIATURA, CN_IMAGEN_SLIDER, CN_PRECIO, CN_IMAGEN};
        Cursor c = db.query(PRODUCTO_VOUCHER_TABLE_NAME, columns, null,null, null, null, null);
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            Voucher productoVoucher = cursorToProductoVoucher(c);
            productoVoucherList.add(productoVoucher);
        }
        c.close();
        return productoVoucherList;
    }

    private Voucher cursorToProductoVoucher(Cursor cursor) {
        Voucher productoVoucher = new Voucher();
        productoVoucher.setId(cursor.getInt(0));
        productoVoucher.setNombre(cursor.getString(1));
        productoVoucher.setNombreDesc(cursor.getString(2));
        productoVoucher.setDescripcion(cursor.getString(3));
        productoVoucher.setOrden(cursor.getInt(4));
        productoVoucher.setTipoProducto(cursor.getString(5));
        // A null column here throws NullPointerException and empty text throws
        // StringIndexOutOfBoundsException; rows written by generateProductVoucherContentValues
        // always hold exactly one character.
        productoVoucher.setProductoDestacado(cursor.getString(6).charAt(0));
        productoVoucher.setImagenMiniatura(cursor.getString(7));
        productoVoucher.setImagenSlider(cursor.getString(8));
        productoVoucher.setPrecio(cursor.getDouble(9));
        productoVoucher.setImagen(cursor.getString(10));
        return productoVoucher;
    }

    /**
     * Each item row triggers its own readPhoto query while this cursor is still open, so the items
     * come back with their photo lists filled.
     */
    public ArrayList<CartSizeItem> readCartSizeItem() {
        ArrayList<CartSizeItem> cartSizeItemList = new ArrayList<CartSizeItem>();
        String[] columns = {CN_CART_ITEM_NAME, CN_CART_ITEM_AMOUNT};
        Cursor c = db.query(CART_ITEM_TABLE_NAME, columns, null,null, null, null, null);
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            CartSizeItem cartSizeItem = cursorToCartSizeItem(c);
            cartSizeItemList.add(cartSizeItem);
        }
        c.close();
        return cartSizeItemList;
    }

    private CartSizeItem cursorToCartSizeItem(Cursor cursor) {
        CartSizeItem cartSizeItem = new CartSizeItem();
        cartSizeItem.setItemName(cursor.getString(0));
        cartSizeItem.setPhotosAmount(cursor.getInt(1));
        // Photos are matched to the item by name, using the LIKE rules of readPhoto.
        cartSizeItem.setPhotoList(readPhoto(cartSizeItem.getItemName()));

        return cartSizeItem;
    }

	/**
	 * LIKE ignores ASCII case and treats % and _ in itemName as wildcards. When several rows
	 * match, the last one wins; when none match, a new empty CartSizeItem is returned, never null.
	 */
	public CartSizeItem readCartItem(String itemName) {
		CartSizeItem cartSizeItem = new CartSizeItem();

		String[] columns = {CN_CART_ITEM_NAME, CN_CART_ITEM_AMOUNT};
		String selection = CN_CART_ITEM_NAME + " LIKE ?";
		String[] selectionArgs = { itemName };

		Cursor c = db.query(CART_ITEM_TABLE_NAME, columns, selection,
				selectionArgs, null, null, null);
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			cartSizeItem = cursorToCartSizeItem(c);
		}
		c.close();
		return cartSizeItem;
	}
	
    /**
     * LIKE can match names that differ in case or through wildcards, so equals then requires an
     * exact match; the method returns true on the first exact hit. Each row it checks also loads
     * that item's photos.
     */
    public boolean readCartItemIfExists(String itemName) {
        // Test with cart_item table
        String[] columns = {CN_CART_ITEM_NAME, CN_CART_ITEM_AMOUNT};

        CartSizeItem cartItem = new CartSizeItem();

        String selection = CN_CART_ITEM_NAME + " LIKE ?";
        String[] selectionArgs = { itemName };

        Cursor c = db.query(CART_ITEM_TABLE_NAME, columns, selection, selectionArgs, null,null, null);
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            cartItem = cursorToCartSizeItem(c);
            if (cartItem.getItemName().equals(itemName)){
                c.close();
                return true;
            }
        }
        c.close();
        return false;
    }

    /**
     * Uses the same matching as readCartItemIfExists and returns the stored count of the first
     * exact match, or 0 when there is none, so a 0 result can also mean an item that is stored
     * with no photos.
     */
    public int readCartItemPhotosAmountIfExists(String itemName) {
        // Test with cart_item table
        String[] columns = {CN_CART_ITEM_NAME, CN_CART_ITEM_AMOUNT};

        CartSizeItem cartItem = new CartSizeItem();

        String selection = CN_CART_ITEM_NAME + " LIKE ?";
        String[] selectionArgs = { itemName };

        Cursor c = db.query(CART_ITEM_TABLE_NAME, columns, selection,selectionArgs, null,null, null);
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            cartItem = cursorToCartSizeItem(c);
            if (cartItem.getItemName().equals(itemName)){
                c.close();
                return cartItem.getPhotosAmount();
            }
        }
        c.close();
        return 0;
    }
    
    /**
     * The item name filter uses the same LIKE rules, so a name containing _ can also pick up
     * photos of similarly named items; no match gives an empty list.
     */
    public ArrayList<Photo> readPhoto(String itemName) {
    	ArrayList<Photo> photoList = new ArrayList<Photo>();
    	String[] columns = {CN_CART_ITEM_PHOTO_ROW_ID,CN_CART_ITEM_PHOTO_ID, CN_CART_ITEM_PHOTO_NAME, CN_CART_ITEM_PHOTO_SOURCE, CN_CART_ITEM_PHOTO_PATH, CN_CART_ITEM_PHOTO_CROPPED, CN_CART_ITEM_PHOTO_PRODUCT_ID, CN_CART_ITEM_PHOTO_AMOUNT, CN_CART_ITEM_SENT, CN_CART_ITEM_PHOTO_IMAGENA_ID, CN_CART_ITEM};

    	// Filtro las fotos por nombre de item del carrito.
    	String selection =  CN_CART_ITEM + " LIKE ?";
    	String[] selectionArgs = { itemName };

    	Cursor c = db.query(CART_ITEM_PHOTO_TABLE_NAME, columns, selection, selectionArgs, null,null, null);
    	c.moveToFirst();
    	while(!c.isAfterLast()){
    		Photo photo = cursorToPhotoList(c);
    		photoList.add(photo);
    		c.moveToNext();
    	}
    	c.close();
    	
    	return photoList;
    }

	/**
	 * The indexes follow readPhoto's columns array; the item name at index 10 is read but not
	 * copied into the Photo.
	 */
	private Photo cursorToPhotoList(Cursor cursor) {
		Photo photo = new Photo();
		photo.setRowId(cursor.getLong(0));
		photo.setId(cursor.getLong(1));
		photo.setPhotoName(cursor.getString(2));
		photo.setSource(cursor.getString(3));
		photo.setPath(cursor.getString(4));
		if(cursor.getInt(5) == 1){
			photo.setCropped(true);
		}
		else{
			photo.setCropped(false);
		}
		photo.setProductId(cursor.getInt(6));
		photo.setAmount(cursor.getInt(7));
		// The imagena id is kept only for sent rows; unsent rows get 0 even when the column holds
		// a value.
		if(cursor.getInt(8)==1){
            photo.setImagenaId(cursor.getLong(9));
		}
		else{
			photo.setImagenaId(0);
		}
		return photo;
	}

	@Deprecated
	private boolean verifyCartItemInDatabase(CartSizeItem cartSizeItem) {
		// An empty cart leaves found false.
		boolean found = false;
		ArrayList<CartSizeItem> cartSizeItemList = readCartSizeItem();
		Iterator<CartSizeItem> iterator = cartSizeItemList.iterator();
		// Only the first item is compared
		if (iterator.hasNext()) {
			CartSizeItem temp = iterator.next();
			if (temp.getItemName() == cartSizeItem.getItemName()) {
				found = true;
			}
		}
		return found;
	}	
}
