package com.quavavex.imagena.cart;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quavavex.imagena.R;
import com.quavavex.imagena.application.ImagenaApplication;

/**
 * Diálogo con la página del carrito de Imagena en un WebView (url = getRedirectCart() + "?token=").
 * Los enlaces de la página que empiezan con ImagenaApplication.mCallbackUrl no se cargan: se
 * traducen en llamadas al listener
 * <ul>
 * <li>complete?token=T → onComplete(T) (confirmar pedido)</li>
 * <li>home → onGoHome() (seguir comprando)</li>
 * <li>finish → onFinish() (volver al carrito)</li>
 * <li>close → onActivityFinish() (cerrar)</li>
 * </ul>
 * Después de avisar, el diálogo se cierra si el listener no lo cerró. El botón Atrás equivale a
 * onFinish.
 * El constructor no arma la vista, para que quien lo crea pueda llamar a requestWindowFeature
 * antes de show(); la vista se arma en onCreate.
 */
public class ImagenaDialog extends Dialog {

	private static final String TAG = "ImagenaDialog";
	private String mUrl;
	private String mToken;
	private OAuthImagenaDialogListener mListener;
	private WebView mWebView;

	public ImagenaDialog(Context context, String url, OAuthImagenaDialogListener listener, int themeResId) {
		super(context, themeResId);
		mUrl = url;
		mListener = listener;
	}

	/**
	 * Token de sesión que se informa en onComplete cuando el enlace de confirmación no lo trae.
	 */
	public void setToken(String token) {
		mToken = token;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_imagena);

		mWebView = (WebView) findViewById(R.id.wv_cart);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new CartWebViewClient());
		mWebView.loadUrl(mUrl);
	}

	@Override
	public void onBackPressed() {
		Log.i(TAG, "Atrás: se vuelve al carrito");
		mListener.onFinish();
		dismissIfShowing();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Al cerrarse el diálogo no sigue cargando la página.
		if (mWebView != null) {
			mWebView.stopLoading();
		}
	}

	/**
	 * Los listeners de VoucherDetailActivity y CartUploaderFragment ya cierran el diálogo en
	 * algunos avisos; en los demás (p. ej. al ir al inicio) se cierra aquí para no dejar la
	 * ventana abierta sobre una actividad que termina.
	 */
	private void dismissIfShowing() {
		if (isShowing()) {
			dismiss();
		}
	}

	/**
	 * Resuelve un enlace de retorno de la página del carrito. Devuelve false si el enlace no es
	 * uno de los conocidos.
	 */
	private boolean handleCallback(String url) {
		String action = url.substring(ImagenaApplication.mCallbackUrl.length());

		if (action.startsWith("complete")) {
			String token = Uri.parse(url).getQueryParameter("token");
			if (token == null || token.length() == 0) {
				token = mToken;
			}
			Log.i(TAG, "Pedido confirmado");
			mListener.onComplete(token);
		} else if (action.startsWith("home")) {
			mListener.onGoHome();
		} else if (action.startsWith("finish")) {
			mListener.onFinish();
		} else if (action.startsWith("close")) {
			mListener.onActivityFinish();
		} else {
			return false;
		}
		dismissIfShowing();
		return true;
	}

	private class CartWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String callbackUrl = ImagenaApplication.mCallbackUrl;
			if (callbackUrl != null && callbackUrl.length() > 0 && url.startsWith(callbackUrl)
					&& handleCallback(url)) {
				return true;
			}
			// El resto de las páginas se abren dentro del diálogo.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.e(TAG, "Error al cargar " + failingUrl + ": " + description);
			mListener.onError(description);
		}
	}

	/**
	 * Avisos de la página del carrito.
	 */
	public interface OAuthImagenaDialogListener {
		void onComplete(String accessToken);
		void onError(String error);
		void onFinish();
		void onActivityFinish();
		void onGoHome();
	}
}
