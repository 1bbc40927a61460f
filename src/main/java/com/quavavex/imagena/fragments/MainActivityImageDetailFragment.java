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

		int position = getArguments() != null ? getArguments().getInt(ARG_POSITION) : 0;

		// La lista la arma MainActivity (onCreate y onMainDataLoaded) antes de crear el adaptador
		// del slider. Si la página ya no tiene voucher (p. ej. al recrearse con otros datos) o el
		// voucher no trae imagen de slider, se muestra una de las imágenes incluidas en la app.
		Voucher voucher = null;
		if (MainActivity.voucherWithFeaturedItemList != null && position < MainActivity.voucherWithFeaturedItemList.size()) {
			voucher = MainActivity.voucherWithFeaturedItemList.get(position);
		}
		if (voucher != null && voucher.getImagenSlider() != null && voucher.getImagenSlider().length() > 0) {
			ImageLoader.getInstance().displayImage(voucher.getImagenSlider(), ivSlider);
		} else {
			ivSlider.setImageResource(MainActivity.imageResIds[position % MainActivity.imageResIds.length]);
		}

		return v;
	}
}
