/*
 * Shows the cart as a list of print-size items with a running total, and leads the user from the
 * buy button to login, token validation or the upload screen. onActivityCreated loads the product
 * price list and starts CartItemPageLoader. That loader reads the cart from DataManager on a
 * background thread, deletes items with no photos, then fills the adapter and prices each item. It
 * runs again whenever the back stack becomes empty, so returning from CartPhotosFragment reloads
 * the cart. When DataManager has not marked the token valid, buying goes through
 * TokenValidatorTask and its onTokenValid and onTokenExpired callbacks. showUploadScreen flattens
 * all items' photos into one list for CartUploaderFragment.
 */
package com.quavavex.imagena.cart;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavavex.imagena.R;
import com.quavavex.imagena.activities.LoginActivity;
import com.quavavex.imagena.adapters.CartItemsAdapter;
import com.quavavex.imagena.application.ImagenaApplication;
import com.quavavex.imagena.beans.CartSizeItem;
import com.quavavex.imagena.beans.Photo;
import com.quavavex.imagena.beans.ProductoCopia;
import com.quavavex.imagena.datamanager.DataManager;
import com.quavavex.imagena.interfaces.TokenValidationListener;
import com.quavavex.imagena.task.TokenValidatorTask;
import com.comscore.analytics.comScore;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

@SuppressLint("NewApi")
public class CartItemsFragment extends ListFragment implements TokenValidationListener{

	private CartItemsAdapter cartItemsAdapter;
	private TextView tvTotal;
	/**
	 * Set by the loader in the background and read by showUploadScreen. Before the first load
	 * finishes it is null, and buying then only shows the empty-cart toast.
	 */
	private ArrayList<CartSizeItem> cartSizeItemList;
	private ArrayList<Photo> photoList;
	private ListView listViewCart;
	private LinearLayout emptyLay;
	private LinearLayout listLay;
	/**
	 * Holds one item's price inside the pricing loop and is reset to 0 after each item.
	 */
	private double itemPrice = 0;
	private ArrayList<ProductoCopia> copiaList;
	/**
	 * Static and set in onActivityCreated; the buy button's click handler reads it.
	 */
	private static ImagenaApplication app;
	private Button btnBuy;
	private LinearLayout progressCart;
	private TokenValidatorTask tokenValidTask;
	/**
	 * Set to this in onCreateView so the anonymous click listener can hand the fragment to
	 * TokenValidatorTask.
	 */
	private TokenValidationListener tokenValidationListener=null;
	private ProgressDialog progressloadCart;


	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
		CartItemsFragment.app = (ImagenaApplication) getActivity().getApplication();
		//Obtencion de Lista de Productos
		copiaList = DataManager.getInstance().getCopiasList(getActivity());
		cartItemsAdapter = new CartItemsAdapter(getActivity().getApplicationContext(),
				-1, copiaList);
		this.setListAdapter(cartItemsAdapter);
		new CartItemPageLoader().execute();
		// A back-stack count of 0 means no photos or upload screen sits on top. Reloading then
		// reflects photos removed or items emptied there.
		getActivity().getSupportFragmentManager().addOnBackStackChangedListener(
				new FragmentManager.OnBackStackChangedListener() {
					public void onBackStackChanged() {
						Log.i(" ","back stack changed ");
						// Recargar el carrito al volver a esta pantalla
						int backCount = getActivity().getSupportFragmentManager().getBackStackEntryCount();				
						Log.i("backCount ", ""+backCount);
						if(backCount == 0){
							new CartItemPageLoader().execute();
						}
					}
				});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_cart_items, container, false);
		tvTotal = (TextView) v.findViewById(R.id.et_total);
		emptyLay = (LinearLayout) v.findViewById(R.id.emptyLay);
		listLay = (LinearLayout) v.findViewById(R.id.listLay);
		progressCart = (LinearLayout) v.findViewById(R.id.progressCart);
		listViewCart = (ListView) v.findViewById(android.R.id.list);
		btnBuy = (Button) v.findViewById(R.id.btn_login);
		tokenValidationListener = this;
		// There are three paths: no stored token shows a toast and opens login; a stored token not
		// yet marked valid is checked first; otherwise the upload screen opens directly.
		btnBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (app.hasAccessToken()){
					if(!DataManager.getInstance().isTokenValid()){

						// The dialog is created only on this path, and onTokenValid and
						// onTokenExpired dismiss it, so those callbacks rely on this branch having
						// run.
						progressloadCart = new ProgressDialog(getActivity());
						progressloadCart.setMessage(getResources().getString(R.string.valid_token));
						progressloadCart.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressloadCart.show();
						tokenValidTask = new TokenValidatorTask(tokenValidationListener);

						tokenValidTask.execute(app.getSession().getAccessToken());


					}
					else{

						showUploadScreen();
					}
				}
				else {
					Toast.makeText(getActivity().getApplicationContext(), R.string.no_session_for_upload, Toast.LENGTH_SHORT).show();
					//Direccionar a LoginActivity
					Intent loginIntent = new Intent(getActivity(),LoginActivity.class);
					startActivity(loginIntent);

				}
			}
		});
		//Google Analytics // ComScore
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
		Tracker tracker = analytics.newTracker(getResources().getString(R.string.googleAnalytics));
		tracker.setScreenName("PANTALLA CONTENIDO CARRITO");
		tracker.send(new HitBuilders.EventBuilder()
		.setCategory("UI")
		.build());
		HashMap<String, String> labelDict = new HashMap<String, String>();
		labelDict.put("Imagena","PANTALLA CONTENIDO CARRITO");
		comScore.view(labelDict);
		
		return v;
	}

	private class CartItemPageLoader extends AsyncTask<Void, Void, ArrayList<CartSizeItem>>{
		/**
		 * These are fields of the task object, and each execute uses a new CartItemPageLoader, so
		 * every load starts from a total of 0.
		 */
		double total = 0;
		int photosAmount = 0;
		@Override
		protected void onPreExecute(){
			progressCart.setVisibility(LinearLayout.VISIBLE);
		}
		@Override
		protected ArrayList<CartSizeItem> doInBackground(Void... arg0) {
			cartSizeItemList = DataManager.getInstance().getCartItemList();
			//Borrar los items sin fotos
			Iterator<CartSizeItem> iterator = cartSizeItemList.iterator();
			while(iterator.hasNext()){
				CartSizeItem cartItem = iterator.next();
				if(cartItem.getPhotoList().size()==0){
					DataManager.getInstance().deleteCartItem(cartItem.getItemName());
					iterator.remove();
				}
			}
			
			return cartSizeItemList;
		}


		@Override
		protected void onPostExecute(ArrayList<CartSizeItem> items) {
			progressCart.setVisibility(LinearLayout.GONE);
			// A null list and an empty list both disable buying, but only the empty case turns the
			// button grey.
			if(items==null) { //Textview indicando que no hay elementos en carrito/ o error
				emptyLay.setVisibility(LinearLayout.VISIBLE);
				listLay.setVisibility(LinearLayout.GONE);
				btnBuy.setEnabled(false);
			}
			else if (items.size()==0){
				listViewCart.setVisibility(LinearLayout.GONE);
				listLay.setVisibility(LinearLayout.GONE);
				emptyLay.setVisibility(LinearLayout.VISIBLE);
				btnBuy.setEnabled(false);
				btnBuy.setBackgroundColor(Color.parseColor("#808080"));
			}
			else {

				// The adapter's contents are replaced completely on each load rather than added
				// to.
				CartItemsAdapter cia = (CartItemsAdapter) getListAdapter();
				cia.clear();
				cia.addAll(items);
				cia.notifyDataSetChanged();
				//Calculo de Precio del listview
				for(CartSizeItem cartItem:items){
					for(ProductoCopia copia:copiaList){
						if (cartItem.getItemName().equals(copia.getNombre())){
							for(Photo photo:cartItem.getPhotoList()){

								photosAmount+=photo.getAmount();

							}

							itemPrice=(copia.getPrecio())*photosAmount;

						}
					} 
					total+=itemPrice;
					itemPrice=0;
					photosAmount=0;
				}

				// The total is shown as Double.toString renders it, e.g. 7.5 becomes "$7.5", with
				// no fixed number of decimals.
				tvTotal.setText("$"+Double.toString(total));

			}

		}

	}
	ImagenaDialog.OAuthImagenaDialogListener mListener;
	public void emptyCart(){
		cartItemsAdapter.notifyDataSetChanged();
	}
	public static Fragment newInstance(int sectionNumber) {
		Fragment fragment = new CartItemsFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The cast throws ClassCastException if the host activity does not implement
	 * OAuthImagenaDialogListener.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Se chequea que la Activity que recibe el fragment haya implementado el CallBack
		mListener = (ImagenaDialog.OAuthImagenaDialogListener) activity;
	}

	public void onViewStateRestored (Bundle savedInstanceState){
		super.onViewStateRestored (savedInstanceState);	
		// Redraws the list from the adapter's current contents after saved view state is restored.
		cartItemsAdapter.notifyDataSetChanged();
	}


	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		final Fragment f = getFragmentManager().findFragmentById(R.id.items_fragment_container);
		f.getView().setFocusableInTouchMode(true); 
		// CartPhotosFragment is added on top rather than replacing this fragment. Going back pops
		// it, the back-stack count returns to 0, and the cart reloads.
		CartSizeItem cartItem = cartItemsAdapter.getItem(position);
		getFragmentManager()
		.beginTransaction()
		.add(R.id.items_fragment_container, CartPhotosFragment.newInstance(cartItem))
		.addToBackStack("CartPhotosFragment")
		.commit();
	}

	@Override
	public void onDestroy(){
		// A running validation is cancelled so its callbacks do not fire after the fragment is
		// destroyed.
		if((tokenValidTask != null) && (tokenValidTask.getStatus()==AsyncTask.Status.RUNNING))
			tokenValidTask.cancel(true);
		super.onDestroy();
		
	}
	//cerrar CartPreviewActivity
	public void closeCartPreviewActivity(){
		getActivity().finish();
	}

	@Override
	public void onTokenValid() {
		progressloadCart.dismiss();
		// Realizar el proceso de Upload Service
		DataManager.getInstance().setTokenValid(true);
		showUploadScreen();
	}

	@Override
	public void onTokenExpired() {
		progressloadCart.dismiss();
		// Clears the cached validity so the next attempt validates again.
		DataManager.getInstance().setTokenValid(false);
		Toast.makeText(getActivity().getApplicationContext(), R.string.no_session_for_upload, Toast.LENGTH_SHORT).show();
		//Direccionar a LoginActivity
		Intent loginIntent = new Intent(getActivity(),LoginActivity.class);
		startActivity(loginIntent);
	}
	
	/**
	 * Each photo is tagged with its item's name before flattening, so the uploader knows its size.
	 * Example: item A with two photos and item B with one give a list of three photos, two tagged
	 * A. replace() is used here, so going back removes the uploader and restores this fragment.
	 */
	private void showUploadScreen() {
		DataManager.getInstance().setTokenValid(true);
		
		//Crear lista de PhotoList a partir de los Items
		if(cartSizeItemList!= null && cartSizeItemList.size()>0){
		
			photoList = new ArrayList<Photo>();
			
			for(CartSizeItem cartItem : cartSizeItemList){
				for(Photo photo : cartItem.getPhotoList()){
					photo.setCartItem(cartItem.getItemName());
					photoList.add(photo);
				}
			}
			
			final Fragment f = getFragmentManager().findFragmentById(R.id.items_fragment_container);
			f.getView().setFocusableInTouchMode(true); 
			
			getFragmentManager()
			.beginTransaction()
			.replace(R.id.items_fragment_container, CartUploaderFragment.newInstance(photoList),CartUploaderFragment.TAG)
			.addToBackStack("CartUploaderFragment")
			.commit();	
		}
		else {
			Toast.makeText(getActivity().getApplicationContext(), R.string.empty_cart, Toast.LENGTH_SHORT).show();
		}
	}

}
