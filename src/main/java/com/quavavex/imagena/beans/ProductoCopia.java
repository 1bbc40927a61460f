/*
 * Plain data holder for one print product of the catalogue. JsonParser.getProductosFromJson fills
 * it from the "productos" part of the maindata response that ApiMethods.getProductsList fetches.
 * Unlike Photo and Voucher, it does not implement Serializable, so it cannot travel as a
 * Serializable Intent extra.
 */
package com.quavavex.imagena.beans;

/**
 * Un producto de copia (tamaño de impresión) del catálogo, p. ej. "Copia 10x15".
 */
public class ProductoCopia{
	private int id;
	private String nombre;
	private String descripcion;
	/**
	 * The price is kept as a double, so sums over several copies can carry binary rounding error
	 * and should be formatted before they are shown.
	 */
	private double precio;
	private int orden;
	private String tipoPapel;
	/**
	 * The minimum and recommended pixel sizes are kept separately for the vertical and horizontal
	 * sides. Like every int field here, each one reads 0 if it was never set.
	 */
	private int pixelVerticalMin;
	private int pixelHorizontalMin;
	private int pixelVerticalRecomendado;
	private int pixelHorizontalRecomendado;
	private String imagen;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getNombre() {
		return nombre;
	}
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
	public String getDescripcion() {
		return descripcion;
	}
	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}
	public double getPrecio() {
		return precio;
	}
	public void setPrecio(double precio) {
		this.precio = precio;
	}
	public int getOrden() {
		return orden;
	}
	public void setOrden(int orden) {
		this.orden = orden;
	}
	public String getTipoPapel() {
		return tipoPapel;
	}
	public void setTipoPapel(String tipoPapel) {
		this.tipoPapel = tipoPapel;
	}
	public int getPixelVerticalMin() {
		return pixelVerticalMin;
	}
	public void setPixelVerticalMin(int pixelVerticalMin) {
		this.pixelVerticalMin = pixelVerticalMin;
	}
	public int getPixelHorizontalMin() {
		return pixelHorizontalMin;
	}
	public void setPixelHorizontalMin(int pixelHorizontalMin) {
		this.pixelHorizontalMin = pixelHorizontalMin;
	}
	public int getPixelVerticalRecomendado() {
		return pixelVerticalRecomendado;
	}
	public void setPixelVerticalRecomendado(int pixelVerticalRecomendado) {
		this.pixelVerticalRecomendado = pixelVerticalRecomendado;
	}
	public int getPixelHorizontalRecomendado() {
		return pixelHorizontalRecomendado;
	}
	public void setPixelHorizontalRecomendado(int pixelHorizontalRecomendado) {
		this.pixelHorizontalRecomendado = pixelHorizontalRecomendado;
	}
	public String getImagen() {
		return imagen;
	}
	public void setImagen(String imagen) {
		this.imagen = imagen;
	}
}
