/*
 * Lists the photos of one cart item and lets the user toggle a remove mark on each. newInstance
 * stores the item in the static cartItem field and in the arguments, and onActivityCreated
 * restores it from the arguments. It then starts CartPhotoPageLoader, which fetches that item's
 * photos from DataManager by name in the background and fills CartPhotosAdapter. Row clicks flip
 * the mark icon and record it on the Photo. onCartEmpty, the cartPhotoInterface callback, pops
 * this fragment off the back stack.
 */
package com.quavavex.imagena.cart;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.quavavex.imagena.R;
import com.quavavex.imagena.adapters.CartPhotosAdapter;
import com.quavavex.imagena.beans.CartSizeItem;
import com.quavavex.imagena.beans.Photo;
import com.quavavex.imagena.datamanager.DataManager;
import com.quavavex.imagena.interfaces.cartPhotoInterface;
import com.comscore.analytics.comScore;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

public class CartPhotosFragment extends ListFragment implements cartPhotoInterface{
	
	/**
	 * Static, so there is one value for all instances. Each newInstance call and each
	 * onActivityCreated (from the arguments) overwrites it, and the loader always reads the latest
	 * one.
	 */
	public static CartSizeItem cartItem;
	private CartPhotosAdapter cartPhotosAdapter;
	public static int xCentimeters=0;
    public static int yCentimeters=0;
    public ImageView ivRemove;
    
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// Needs the arguments bundle from newInstance; a fragment created without it would throw
		// NullPointerException here.
		setCartItem((CartSizeItem) getArguments().getSerializable("cartItem"));
		getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
		getActivity().setTitle(R.string.title_items_preview);
		cartPhotosAdapter = new CartPhotosAdapter(getActivity().getApplicationContext(),
				-1, getActivity(),this);
		this.setListAdapter(cartPhotosAdapter);
		new CartPhotoPageLoader().execute();
			
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_cart_photos, container, false);
		//Google Analytics // ComScore
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
		Tracker tracker = analytics.newTracker(getResources().getString(R.string.googleAnalytics));
		tracker.setScreenName("PANTALLA EDICIÓN CARRITO");
		tracker.send(new HitBuilders.EventBuilder()
		.setCategory("UI")
		.build());
		HashMap<String, String> labelDict = new HashMap<String, String>();
		labelDict.put("Imagena","PANTALLA EDICIÓN CARRITO");
		comScore.view(labelDict);
		return v;
	}
	private class CartPhotoPageLoader extends AsyncTask<Void, Void, ArrayList<Photo>>{		
		ArrayList<Photo> photoList;
		
		@Override
		protected void onPreExecute(){
			
		}

		@Override
		protected ArrayList<Photo> doInBackground(Void... arg0) {
			
			// Photos are looked up in DataManager by item name, so the list reflects the current
			// store and not the photoList inside the serialized CartSizeItem.
			photoList = DataManager.getInstance().getCartItemPhotoList(cartItem.getItemName());
			return photoList;
		}

		@Override
		protected void onPostExecute(ArrayList<Photo> items) {
			// A null result leaves the list as it was.
			if(items!=null) { 
				
				CartPhotosAdapter cpa = (CartPhotosAdapter) getListAdapter();
				cpa.clear();
				// The adapter receives the item name and the list size before the photos are
				// added.
				cpa.setCartItem(cartItem.getItemName());
				cpa.setListsize(items.size());
				cpa.addAll(items);
				cpa.notifyDataSetChanged();

			}
		}
   	}

	/**
	 * The item is set through the static field and kept in the fragment arguments, so it survives
	 * the fragment being recreated from saved state.
	 */
	public static Fragment newInstance(CartSizeItem cartItem) {
		 CartPhotosFragment fragment = new CartPhotosFragment();
		 fragment.setCartItem(cartItem);
		 Bundle args = new Bundle();
		 args.putSerializable("cartItem", cartItem);
		 fragment.setArguments(args);
		 return fragment;
	}
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Photo photo = (Photo) getListView().getItemAtPosition(position);
		ivRemove = (ImageView) v.findViewById(R.id.iv_remove_photo_check);
		// Only VISIBLE and GONE are flipped. An INVISIBLE icon stays as it is, and the photo is
		// then recorded as not selected.
		if(ivRemove.getVisibility()==View.VISIBLE )
			ivRemove.setVisibility(View.GONE);
		else if(ivRemove.getVisibility()==View.GONE)
			ivRemove.setVisibility(View.VISIBLE);
		// The mark is kept on the photo, which the adapter shows on whatever row binds it.
		photo.setSelected(ivRemove.getVisibility()==View.VISIBLE);
		cartPhotosAdapter.notifyDataSetChanged();
		
	}
	/**
	 * Writes the static field, so it changes the item seen by every instance and by any loader
	 * that runs afterwards.
	 */
	public void setCartItem(CartSizeItem cartItem){
		CartPhotosFragment.cartItem = cartItem;
	}

	public CartSizeItem getCartItem(){
		return cartItem;
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
	}
	@Override
	public void onCartEmpty() {
		// Popping back to the cart list brings the back-stack count back to 0 when this was its
		// only entry, which reloads the cart and deletes items left without photos.
		getFragmentManager().popBackStack();
	}
	

}
