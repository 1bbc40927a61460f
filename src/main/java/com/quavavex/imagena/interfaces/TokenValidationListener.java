package com.quavavex.imagena.interfaces;

/**
 * Resultado de la validación del token de sesión contra el servicio.
 */
public interface TokenValidationListener {
	void onTokenValid();
	void onTokenExpired();
}
