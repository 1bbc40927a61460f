package com.quavavex.imagena.interfaces;

/**
 * Cambio de la etiqueta de sesión del menú lateral; whoCalled es 1 (Imagena) o 2 (Facebook).
 */
public interface OnDrawerItemSelected {
	String onItemSelected(boolean ifSession, int whoCalled);
}
