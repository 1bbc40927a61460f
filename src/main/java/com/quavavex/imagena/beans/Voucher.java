/*
 * Plain data holder for one catalogue voucher, parsed by JsonParser.getVouchersFromJson from the
 * "vouchers" part of maindata. It is Serializable with no transient fields, so all of its fields
 * travel in an Intent extra. MainActivityImageDetailFragment shows imagenSlider on a slider page,
 * and ApiMethods builds a voucher cart from id, nombre, amount and precio.
 */
package com.quavavex.imagena.beans;

import java.io.Serializable;

/**
 * Un voucher (oferta) del catálogo; productoDestacado 'S' lo muestra en el slider principal.
 */
public class Voucher implements Serializable{
	private static final long serialVersionUID = 1L;
	private int id;
	private String nombre;
	private String nombreDesc;
	private String descripcion;
	private int orden;
	private String tipoProducto;
	private char productoDestacado;
	private String imagen;
	private String imagenMiniatura;
	private String imagenSlider;
	/**
	 * The price is sent as the precio form field through String.valueOf, so a whole price such as
	 * 1500 goes out as "1500.0".
	 */
	private double precio;
	/**
	 * This quantity is sent as "cantidad" when the cart is created for this voucher, and it
	 * defaults to 0.
	 */
	private int amount;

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
	public String getNombreDesc() {
		return nombreDesc;
	}
	public void setNombreDesc(String nombreDesc) {
		this.nombreDesc = nombreDesc;
	}
	public String getDescripcion() {
		return descripcion;
	}
	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}
	public int getOrden() {
		return orden;
	}
	public void setOrden(int orden) {
		this.orden = orden;
	}
	public String getTipoProducto() {
		return tipoProducto;
	}
	public void setTipoProducto(String tipoProducto) {
		this.tipoProducto = tipoProducto;
	}
	public char getProductoDestacado() {
		return productoDestacado;
	}
	public void setProductoDestacado(char productoDestacado) {
		this.productoDestacado = productoDestacado;
	}
	public String getImagen() {
		return imagen;
	}
	public void setImagen(String imagen) {
		this.imagen = imagen;
	}
	public String getImagenMiniatura() {
		return imagenMiniatura;
	}
	public void setImagenMiniatura(String imagenMiniatura) {
		this.imagenMiniatura = imagenMiniatura;
	}
	public String getImagenSlider() {
		return imagenSlider;
	}
	public void setImagenSlider(String imagenSlider) {
		this.imagenSlider = imagenSlider;
	}
	public double getPrecio() {
		return precio;
	}
	public void setPrecio(double precio) {
		this.precio = precio;
	}
	public int getAmount() {
		return amount;
	}
	public void setAmount(int amount) {
		this.amount = amount;
	}
}
