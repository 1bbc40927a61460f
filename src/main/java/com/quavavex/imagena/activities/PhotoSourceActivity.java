package com.quavavex.imagena.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.quavavex.imagena.R;
import com.quavavex.imagena.beans.Album;
import com.quavavex.imagena.datamanager.DataManager;
import com.quavavex.imagena.fragments.FacebookFragment;
import com.quavavex.imagena.fragments.GalleryFragment;

import br.com.dina.oauth.instagram.InstagramApp;

/**
 * Elección del origen de las fotos: galería del dispositivo (GalleryFragment, la que se muestra
 * al abrir), álbumes de Facebook (FacebookFragment) o fotos de Instagram, que se abren
 * directamente en PhotoGridActivity.
 */
public class PhotoSourceActivity extends FragmentActivity {

	private static final String TAG = "PhotoSourceActivity";
	// Datos de la aplicación registrada en Instagram.
	private static final String INSTAGRAM_CLIENT_ID = "YOUR_INSTAGRAM_CLIENT_ID";
	private static final String INSTAGRAM_CLIENT_SECRET = "YOUR_INSTAGRAM_CLIENT_SECRET";
	private static final String INSTAGRAM_CALLBACK_URL = "YOUR_INSTAGRAM_CALLBACK_URL";

	private InstagramApp mInstagramApp;
	private InstagramPhotosLoader instagramLoader;
	private ProgressDialog mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_source);

		// Al recrearse, el FragmentManager ya repone el fragment que se estaba viendo.
		if (savedInstanceState == null) {
			showSource(GalleryFragment.newInstance(1));
		}

		Button btnGallery = (Button) findViewById(R.id.btn_gallery);
		btnGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSource(GalleryFragment.newInstance(1));
			}
		});

		Button btnFacebook = (Button) findViewById(R.id.btn_facebook);
		btnFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSource(FacebookFragment.newInstance(2));
			}
		});

		mInstagramApp = new InstagramApp(this, INSTAGRAM_CLIENT_ID, INSTAGRAM_CLIENT_SECRET, INSTAGRAM_CALLBACK_URL);
		mInstagramApp.setListener(new InstagramApp.OAuthAuthenticationListener() {
			@Override
			public void onSuccess() {
				if (!isFinishing()) {
					instagramLoader = new InstagramPhotosLoader();
					instagramLoader.execute(mInstagramApp.getAccessToken());
				}
			}

			@Override
			public void onFail(String error) {
				Log.e(TAG, "Instagram: " + error);
				Toast.makeText(getApplicationContext(), R.string.instagram_error, Toast.LENGTH_SHORT).show();
			}
		});

		Button btnInstagram = (Button) findViewById(R.id.btn_instagram);
		btnInstagram.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Al autorizar, el listener (onSuccess) trae las fotos.
				mInstagramApp.authorize();
			}
		});
	}

	/**
	 * Reemplaza el origen que se está mostrando (no se apila: Atrás cierra esta pantalla).
	 */
	private void showSource(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.source_container, fragment).commit();
	}

	/**
	 * FacebookFragment abre la sesión con esta actividad (Session.OpenRequest(getActivity())), así
	 * que el resultado del inicio de sesión llega aquí y se le pasa al fragment. Los pedidos hechos
	 * por un fragment (su índice va en los 16 bits altos) ya los entrega FragmentActivity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if ((requestCode >> 16) == 0) {
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.source_container);
			if (fragment instanceof FacebookFragment) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelada, la tarea no llama a onPostExecute con la actividad ya cerrada.
		if (instagramLoader != null) {
			instagramLoader.cancel(true);
		}
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
		}
	}

	/**
	 * Trae las fotos recientes de Instagram del usuario (con su token) y las abre en
	 * PhotoGridActivity con el extra "instagram".
	 */
	private class InstagramPhotosLoader extends AsyncTask<String, Void, Album> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgress = new ProgressDialog(PhotoSourceActivity.this);
			mProgress.setCancelable(false);
			mProgress.setMessage(getResources().getString(R.string.loading_imgs));
			mProgress.show();
		}

		@Override
		protected Album doInBackground(String... params) {
			return DataManager.getInstance().getPhotoListFromInstagram(params[0]);
		}

		@Override
		protected void onPostExecute(Album album) {
			super.onPostExecute(album);
			mProgress.dismiss();

			// PhotoGridActivity recorre la lista de fotos del álbum: sin lista no se abre.
			if (album == null || album.getPhotoList() == null) {
				Toast.makeText(getApplicationContext(), R.string.instagram_error, Toast.LENGTH_SHORT).show();
				return;
			}

			Intent i = new Intent(PhotoSourceActivity.this, PhotoGridActivity.class);
			i.putExtra("instagram", album);
			startActivity(i);
		}
	}
}
