package com.quavavex.imagena.interfaces;

import com.quavavex.imagena.beans.Album;

import java.util.ArrayList;

/**
 * Aviso de la carga de los álbumes de una fuente de fotos.
 */
public interface onAlbumsDataLoaded {
	ArrayList<Album> onFragmentAlbumsDataLoaded(boolean result);
}
