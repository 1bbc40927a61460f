package com.quavavex.imagena.beans;

/**
 * Respuesta del servicio a la subida de una foto: idPhoto es 0 cuando la subida falló.
 */
public class ImagenaResponse{
	private long idPhoto;

	public long getIdPhoto() {
		return idPhoto;
	}
	public void setIdPhoto(long idPhoto) {
		this.idPhoto = idPhoto;
	}
}
