package com.quavavex.imagena.activities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.quavavex.imagena.R;

/**
 * Pantalla "Acerca de": el nombre de la aplicación y su versión.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		// La versión es la del manifiesto (versionName).
		String versionName;
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "";
		}

		TextView tvAbout = (TextView) findViewById(R.id.tv_about);
		tvAbout.setText(getString(R.string.about_text, versionName));
	}
}
