/*
 * Opens or creates the imagenadb.sqlite file for DatabaseManager and builds all four of its tables
 * from DatabaseManager's CREATE strings when the file is first made.
 */
package com.quavavex.imagena.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
	
	public static final String DB_NAME = "imagenadb.sqlite";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing files instead of onCreate, so
	 * any schema change must be written there.
	 */
	private static final int DB_SCHEME_VERSION = 1;
	

	public DbHelper(Context context) {
		super(context, DB_NAME, null, DB_SCHEME_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DatabaseManager.PRODUCTO_COPIA_CREATE_TABLE);  //Crea la tabla producto_copia
        db.execSQL(DatabaseManager.PRODUCTO_VOUCHER_CREATE_TABLE);  //Crea la tabla producto_voucher
        db.execSQL(DatabaseManager.CART_ITEM_CREATE_TABLE);  //Crea la tabla cart_item
        db.execSQL(DatabaseManager.CART_ITEM_PHOTO_CREATE_TABLE);  //Crea la tabla cart_item_photo
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
}
