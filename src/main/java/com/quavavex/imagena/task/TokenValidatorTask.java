package com.quavavex.imagena.task;

import android.os.AsyncTask;

import com.quavavex.imagena.interfaces.TokenValidationListener;
import com.quavavex.imagena.service.ApiMethods;

/**
 * Consulta al web service si el token de sesión sigue vigente (execute(token)) y avisa al
 * listener en el hilo de la interfaz: onTokenValid u onTokenExpired (sin respuesta del servicio, el
 * token se toma como vencido).
 */
public class TokenValidatorTask extends AsyncTask<String, Void, Boolean> {

	private TokenValidationListener listener;

	public TokenValidatorTask(TokenValidationListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		return ApiMethods.validateToken(params[0]);
	}

	@Override
	protected void onPostExecute(Boolean tokenValid) {
		super.onPostExecute(tokenValid);

		if (tokenValid) {
			listener.onTokenValid();
		} else {
			listener.onTokenExpired();
		}
	}
}
