package com.quavavex.imagena.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quavavex.imagena.R;
import com.quavavex.imagena.activities.MainActivity;
import com.quavavex.imagena.beans.Voucher;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Una página del slider de la pantalla principal: la imagen de slider del voucher destacado que
 * ocupa esa posición en MainActivity.voucherWithFeaturedItemList.
 */
public class MainActivityImageDetailFragment extends Fragment {

	private static final String ARG_POSITION = "position";

	public static Fragment newInstance(int position) {
		Fragment fragment = new MainActivityImageDetailFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_POSITION, position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_main_image_detail, container, false);
		ImageView ivSlider = (ImageView) v.findViewById(R.id.iv_slider);

		// La lista la arma MainActivity (onCreate y onMainDataLoaded) antes de crear el adaptador
		// del slider, con una página por voucher destacado.
		Voucher voucher = MainActivity.voucherWithFeaturedItemList.get(getArguments().getInt(ARG_POSITION));
		ImageLoader.getInstance().displayImage(voucher.getImagenSlider(), ivSlider);

		return v;
	}
}
