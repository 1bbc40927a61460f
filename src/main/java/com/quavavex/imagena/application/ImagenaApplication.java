/*
 * Sets up process-wide services when the app starts, then acts as a thin front over them for
 * activities and fragments. onCreate initializes the database manager, the image loader with its
 * caches, the login session and the Google Analytics and comScore trackers, filling the static
 * fields that other classes read. The other methods pass session queries to the ImagenaSession
 * built in onCreate and fetch products, vouchers, Facebook albums and the Facebook user through
 * ApiMethods and HttpConnector. Because of this, none of them can be used before onCreate has run.
 */
package com.quavavex.imagena.application;

import android.app.Application;
import android.content.Context;

import com.quavavex.imagena.R;
import com.quavavex.imagena.activities.ImagenaSession;
import com.quavavex.imagena.beans.Album;
import com.quavavex.imagena.beans.ProductoCopia;
import com.quavavex.imagena.beans.Voucher;
import com.quavavex.imagena.database.DatabaseManager;
import com.quavavex.imagena.service.ApiMethods;
import com.quavavex.imagena.service.HttpConnector;
import com.comscore.analytics.comScore;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.util.ArrayList;

public class ImagenaApplication extends Application {
	/**
	 * Static so that code without an application reference can read it; it stays empty until
	 * onCreate fills it from ApiMethods.
	 */
	public static String mCallbackUrl = "";
	
	private Context appContext;
	private String appAuthUrl;
	private String appTokenUrl;
	private String mClientId;
	private String mClientSecret;
	private String  accessToken;
	private ImagenaSession session;
	
	public static GoogleAnalytics analytics;
	public static Tracker tracker;
	
	@Override
	public void onCreate(){
		super.onCreate();
		
		// The database is initialized before anything else in onCreate.
		DatabaseManager.getInstance().init(this);
		
		this.appContext = this;
		mCallbackUrl = ApiMethods.getCallbackUrl();
		StorageUtils.getCacheDirectory(this.appContext);
		
		// Default options for every load that passes none: cache in memory and on disk, scale
		// exactly to the target view, and clear the view first so a recycled row does not briefly
		// show its old image.
		DisplayImageOptions mDefaultOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.resetViewBeforeLoading(true)
		.build();
		
		//Configurar imageloader
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		.threadPriority(Thread.NORM_PRIORITY - 2)
		.threadPoolSize(2)
		.memoryCacheSize(10 * 1024 * 1024)	//Imagenes en MemoryCache
		.denyCacheImageMultipleSizesInMemory()	//La misma imagen se guarda en una sola resolucion en memoria
		.defaultDisplayImageOptions(mDefaultOptions)
		.imageDownloader(new BaseImageDownloader(appContext))
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.writeDebugLogs()
		.build();
		
		// The LIFO order set above loads the most recently requested images first. A pool of two
		// threads at below-normal priority works with a 10 MB (10 * 1024 * 1024 bytes) memory
		// cache.
		ImageLoader.getInstance().init(config);
		// Both caches are emptied on every app start, so images are fetched again after each
		// restart.
		ImageLoader.getInstance().clearDiskCache();
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().init(config);
		session = new ImagenaSession(getApplicationContext());
		//Google Analytics - Configuración
		analytics = GoogleAnalytics.getInstance(this);
		// The period is in seconds, so hits are batched and sent every 30 minutes.
		analytics.setLocalDispatchPeriod(1800);
		tracker = analytics.newTracker(getApplicationContext().getResources().getString(R.string.googleAnalytics));
		tracker.enableExceptionReporting(true);
		tracker.enableAdvertisingIdCollection(true);
		tracker.enableAutoActivityTracking(true);
		//ComScore - Configuración y arranque automático
		comScore.setAppContext(this.getApplicationContext());
		// Every comScore setting is applied before start() is called.
		comScore.setCustomerC2("YOUR_COMSCORE_C2");
		comScore.setAppName("app-imagena"); 
		comScore.setPublisherSecret("YOUR_COMSCORE_PUBLISHER_SECRET");
		comScore.setLabel("ns_site", "app-imagena");
		comScore.start();
	}
	
	public boolean storeSession(String accessToken, String tokenSource, String id, String username, String name, String lastName){
		return session.storeSession(accessToken, tokenSource, id, username, name, lastName);
	}
	
	public ImagenaSession getSession(){
		return this.session;
	}
	
	/**
	 * Checks only that a token is stored, not that it is still accepted. CartItemsFragment checks
	 * validity separately with TokenValidatorTask.
	 */
	public boolean hasAccessToken(){
		return session.getAccessToken() != null;
	}
	
	public boolean resetAccessToken(){
		return session.resetAccessToken();
	}
	
	/**
	 * Returns null when ApiMethods throws, after printing the stack trace, so callers must handle
	 * null.
	 */
	public ArrayList<ProductoCopia> getProductsList(){
		
		ArrayList<ProductoCopia> productsList = null;
		try {
			productsList = ApiMethods.getProductsList();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return productsList;
	}
	
	/**
	 * Returns null when ApiMethods throws, after printing the stack trace, so callers must handle
	 * null.
	 */
	public ArrayList<Voucher> getVouchersList(){

		ArrayList<Voucher> vouchersList = null;
		try {
			vouchersList = ApiMethods.getVouchersList();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return vouchersList;
	
	}

	/** Servicio Facebook - Album List Request*/
	public ArrayList<Album> getAlbumList(Session pSession){
		// The album list comes from HttpConnector using the Facebook session the caller passes in.
		return HttpConnector.sendRequests(pSession);
	}
	
	public GraphUser getGraphUser(){
		   return HttpConnector.getUser();
	   }
}
