package com.quavavex.imagena.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Cliente de los WebView de ayuda y de términos y condiciones: las páginas (http, https y los
 * archivos de assets) se abren dentro del mismo WebView, no en el navegador. Los demás enlaces
 * (mailto:, tel:, ...) se entregan a la aplicación del dispositivo que los atienda.
 */
public class MyWebViewclient extends WebViewClient {

	private static final String TAG = "MyWebViewclient";
	private Activity activity;

	public MyWebViewclient(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		String scheme = Uri.parse(url).getScheme();
		if (scheme == null || scheme.equals("http") || scheme.equals("https") || scheme.equals("file")) {
			view.loadUrl(url);
		} else {
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "No hay aplicación para abrir " + url, e);
			}
		}
		return true;
	}
}
