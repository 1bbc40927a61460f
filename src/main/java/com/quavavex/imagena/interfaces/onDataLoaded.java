package com.quavavex.imagena.interfaces;

/**
 * Aviso de la carga de los datos principales (productos y vouchers).
 */
public interface onDataLoaded {
	void onMainDataLoaded(boolean result);
	void onError();
}
