package com.quavavex.imagena.task;

import android.os.AsyncTask;
import android.util.Log;

import com.quavavex.imagena.interfaces.TokenValidationListener;
import com.quavavex.imagena.service.ApiMethods;

/**
 * Consulta al web service si el token de sesión sigue vigente (execute(token)) y avisa al
 * listener en el hilo de la interfaz: onTokenValid u onTokenExpired. Si la tarea se cancela, no
 * avisa.
 */
public class TokenValidatorTask extends AsyncTask<String, Void, Boolean> {

	private static final String TAG = "TokenValidatorTask";
	private TokenValidationListener listener;

	public TokenValidatorTask(TokenValidationListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// Sin token o sin respuesta del servicio, el token se toma como vencido.
		if (params == null || params.length == 0 || params[0] == null) {
			return false;
		}
		try {
			return ApiMethods.validateToken(params[0]);
		} catch (Exception e) {
			Log.e(TAG, "No se pudo validar el token", e);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean tokenValid) {
		super.onPostExecute(tokenValid);

		if (isCancelled() || listener == null) {
			return;
		}
		if (tokenValid) {
			listener.onTokenValid();
		} else {
			listener.onTokenExpired();
		}
	}
}
