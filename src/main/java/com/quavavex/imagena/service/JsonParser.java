package com.quavavex.imagena.service;

import com.quavavex.imagena.beans.ImagenaResponse;
import com.quavavex.imagena.beans.ProductoCopia;
import com.quavavex.imagena.beans.Voucher;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Lee las respuestas JSON del servicio. Las listas nunca son null: si el JSON no se puede leer
 * se devuelven vacías, para que no reemplacen los datos ya guardados.
 */
public class JsonParser {

	/** Productos de copia del JSON de datos principales ("productos"). */
	public static ArrayList<ProductoCopia> getProductosFromJson(String json) {
		ArrayList<ProductoCopia> productoList = new ArrayList<ProductoCopia>();
		try {
			JSONArray array = new JSONObject(json).getJSONArray("productos");
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				ProductoCopia producto = new ProductoCopia();
				producto.setId(item.getInt("id"));
				producto.setNombre(item.getString("nombre"));
				producto.setDescripcion(item.optString("descripcion"));
				producto.setPrecio(item.getDouble("precio"));
				producto.setOrden(item.optInt("orden"));
				producto.setTipoPapel(item.optString("tipoPapel"));
				producto.setPixelVerticalMin(item.optInt("pixelVerticalMin"));
				producto.setPixelHorizontalMin(item.optInt("pixelHorizontalMin"));
				producto.setPixelVerticalRecomendado(item.optInt("pixelVerticalRecomendado"));
				producto.setPixelHorizontalRecomendado(item.optInt("pixelHorizontalRecomendado"));
				producto.setImagen(item.optString("imagen"));
				productoList.add(producto);
			}
		} catch (Exception e) {
			e.printStackTrace();
			productoList.clear();
		}
		return productoList;
	}

	/**
	 * Vouchers del JSON de datos principales ("vouchers"). El nombre llega como "nombre|descripción"
	 * (DataManager lo separa); las imágenes son URLs absolutas; productoDestacado es 'S' o 'N'.
	 */
	public static ArrayList<Voucher> getVouchersFromJson(String json) {
		ArrayList<Voucher> voucherList = new ArrayList<Voucher>();
		try {
			JSONArray array = new JSONObject(json).getJSONArray("vouchers");
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				Voucher voucher = new Voucher();
				voucher.setId(item.getInt("id"));
				voucher.setNombre(item.getString("nombre"));
				voucher.setDescripcion(item.optString("descripcion"));
				voucher.setOrden(item.optInt("orden"));
				voucher.setTipoProducto(item.optString("tipoProducto"));
				String destacado = item.optString("productoDestacado");
				voucher.setProductoDestacado(destacado.length() > 0 ? destacado.charAt(0) : 'N');
				voucher.setImagen(item.optString("imagen"));
				voucher.setImagenMiniatura(item.optString("imagenMiniatura"));
				voucher.setImagenSlider(item.optString("imagenSlider"));
				voucher.setPrecio(item.getDouble("precio"));
				voucherList.add(voucher);
			}
		} catch (Exception e) {
			e.printStackTrace();
			voucherList.clear();
		}
		return voucherList;
	}

	/**
	 * Respuesta a la subida de una parte de foto: {"codigo":200,"idPhoto":N} cuando la foto quedó
	 * completa. En cualquier otro caso idPhoto queda en 0.
	 */
	public static ImagenaResponse getResultOfPhotoUpload(String json) {
		ImagenaResponse response = new ImagenaResponse();
		try {
			response.setIdPhoto(new JSONObject(json).optLong("idPhoto"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}
}
