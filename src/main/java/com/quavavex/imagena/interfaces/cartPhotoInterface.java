package com.quavavex.imagena.interfaces;

/**
 * Aviso de que se borró la última foto de un item del carrito.
 */
public interface cartPhotoInterface {
	void onCartEmpty();
}
