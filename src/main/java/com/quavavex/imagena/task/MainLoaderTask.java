package com.quavavex.imagena.task;

import android.os.AsyncTask;

import com.quavavex.imagena.database.DatabaseManager;
import com.quavavex.imagena.datamanager.DataManager;
import com.quavavex.imagena.interfaces.onDataLoaded;

/**
 * Carga los datos principales (productos y vouchers) fuera del hilo de la interfaz, con
 * DataManager.LoadMainData: de la base local si ya están, si no del web service.
 * El resultado llega al listener en el hilo de la interfaz: onMainDataLoaded si quedaron productos
 * y vouchers en la base, onError si no (MainActivity ofrece salir o reintentar).
 */
public class MainLoaderTask extends AsyncTask<Void, Void, Boolean> {

	private onDataLoaded listener;
	/**
	 * Lo que informó LoadMainData.
	 */
	private boolean dataLoaded = false;

	public MainLoaderTask(onDataLoaded listener) {
		this.listener = listener;
	}

	/**
	 * Devuelve si hay productos y vouchers en la base una vez terminada la carga.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		// LoadMainData llama a este listener en este mismo hilo, antes de volver.
		DataManager.getInstance().LoadMainData(new onDataLoaded() {
			@Override
			public void onMainDataLoaded(boolean result) {
				dataLoaded = result;
			}

			@Override
			public void onError() {
			}
		});
		return DatabaseManager.getInstance().readProductCopia().size() > 0
				&& DataManager.getInstance().getVouchersList().size() > 0;
	}

	@Override
	protected void onPostExecute(Boolean dataInDatabase) {
		super.onPostExecute(dataInDatabase);

		if (dataInDatabase) {
			listener.onMainDataLoaded(dataLoaded);
		} else {
			listener.onError();
		}
	}
}
