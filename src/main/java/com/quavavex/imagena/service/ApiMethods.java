package com.quavavex.imagena.service;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.quavavex.imagena.R;
import com.quavavex.imagena.activities.LoginActivity;
import com.quavavex.imagena.beans.Album;
import com.quavavex.imagena.beans.Photo;
import com.quavavex.imagena.beans.ProductoCopia;
import com.quavavex.imagena.beans.User;
import com.quavavex.imagena.beans.Voucher;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Llamadas al Web Service de Imagena (y a Instagram). Todas las respuestas del servicio son JSON
 * con un campo "codigo" (200 = ok) y, en los errores, un "mensaje".
 * Los pedidos con datos van como application/x-www-form-urlencoded.
 */
public class ApiMethods {

	/** URL base del servicio (termina en "/"). */
	public static String serviceUrl = System.getProperty("imagena.service.url", "http://localhost:8765/ws/");
	/** URL base de la API de Instagram (termina en "/"). */
	public static String instagramUrl = System.getProperty("imagena.instagram.url", "http://localhost:8765/instagram/");

	private static final int OK = 200;
	private static final int TOKEN_EXPIRED = 103;
	private static final int PHOTO_NOT_FOUND = 117;
	private static final int TIMEOUT = 15000;

	/**
	 * Trae productos y vouchers en un solo JSON ("productos" y "vouchers").
	 * @return el JSON, o null si no se pudo conectar
	 */
	public static String getMaindata() {
		try {
			return get(serviceUrl + "maindata");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static ArrayList<ProductoCopia> getProductsList() throws Exception {
		return JsonParser.getProductosFromJson(get(serviceUrl + "maindata"));
	}

	public static ArrayList<Voucher> getVouchersList() throws Exception {
		return JsonParser.getVouchersFromJson(get(serviceUrl + "maindata"));
	}

	/**
	 * Inicia sesión con e-mail y contraseña. Si el servicio responde un error, deja su código y
	 * su mensaje en LoginActivity.errorCode / errorMessage; si no hay conexión, errorCode queda en 0.
	 * @return el usuario con su token, o null
	 */
	public static User login(String email, String pass) {
		LoginActivity.errorCode = 0;
		LoginActivity.errorMessage = null;
		try {
			JSONObject json = new JSONObject(post(serviceUrl + "login", form("email", email, "pass", pass)));
			if (json.optInt("codigo") == OK) {
				return toUser(json);
			}
			LoginActivity.errorCode = json.optInt("codigo", -1);
			LoginActivity.errorMessage = json.optString("mensaje");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Registra un usuario nuevo (el servicio responde error si el e-mail ya existe).
	 * @return el usuario registrado con su token, o null
	 */
	public static User register(String name, String lastName, String email, String pass, String passConfirm) {
		return userRequest("register", "nombre", name, "apellido", lastName, "email", email, "pass", pass, "passConfirm", passConfirm);
	}

	/**
	 * Inicia sesión en Imagena con el usuario de Facebook: el servicio lo busca por e-mail o lo crea.
	 */
	public static User facebookLogin(User fbUser) {
		return userRequest("facebooklogin", "nombre", fbUser.getName(), "apellido", fbUser.getLastName(), "email", fbUser.getEmail());
	}

	public static boolean logout(String token) {
		return codeOf("logout", token) == OK;
	}

	/** true si el servicio conoce el token (sesión vigente). */
	public static boolean validateToken(String token) {
		return codeOf("validatetoken", token) == OK;
	}

	/**
	 * Crea el carrito con las fotos subidas. Cada foto va con su id de Imagena, sus copias, su
	 * producto y el nombre de su item. Las fotos sin id (subida omitida) no se envían.
	 * @return 200 ok, 103 token vencido, 117 foto no recibida por el servicio, 0 error
	 */
	public static int connectAndCreateCartJson(String token, ArrayList<Photo> photoList) {
		try {
			StringBuilder body = new StringBuilder(form("token", token));
			for (Photo photo : photoList) {
				if (photo.getImagenaId() != 0) {
					body.append('&').append(form("foto", String.valueOf(photo.getImagenaId()), "cantidad", String.valueOf(photo.getAmount()),
							"producto", String.valueOf(photo.getProductId()), "item", photo.getCartItem()));
				}
			}
			return createCart(body.toString());
		} catch (IOException e) {
			e.printStackTrace();
			LoginActivity.errorCode = R.string.could_not_connect;
			return 0;
		}
	}

	/**
	 * Crea el carrito con un voucher y su cantidad.
	 * @return 200 ok, 103 token vencido, 0 error
	 */
	public static int connectAndCreateCartJson(String token, Voucher voucher) {
		try {
			return createCart(form("token", token, "voucher", String.valueOf(voucher.getId()), "nombre", voucher.getNombre(),
					"cantidad", String.valueOf(voucher.getAmount()), "precio", String.valueOf(voucher.getPrecio())));
		} catch (IOException e) {
			e.printStackTrace();
			LoginActivity.errorCode = R.string.could_not_connect;
			return 0;
		}
	}

	/** URL a la que se suben las fotos (multipart, por partes). */
	public static String getPhotoUpload() {
		return serviceUrl + "upload";
	}

	/** Página del carrito; se abre con "?token=". */
	public static String getRedirectCart() {
		return serviceUrl + "cart";
	}

	/** Base de los enlaces de la página del carrito que intercepta ImagenaDialog. */
	public static String getCallbackUrl() {
		return serviceUrl + "callback/";
	}

	/**
	 * Trae las fotos recientes del usuario de Instagram en un álbum "Instagram".
	 */
	public static Album getPhotoListFromInstagram(String accessToken) throws Exception {
		JSONObject json = new JSONObject(get(instagramUrl + "v1/users/self/media/recent?access_token=" + URLEncoder.encode(accessToken, "UTF-8")));
		JSONArray data = json.getJSONArray("data");
		ArrayList<Photo> photoList = new ArrayList<Photo>();
		for (int i = 0; i < data.length(); i++) {
			JSONObject item = data.getJSONObject(i);
			Photo photo = new Photo();
			photo.setSource(item.getJSONObject("images").getJSONObject("standard_resolution").getString("url"));
			photo.setPhotoName(item.getString("id"));
			photoList.add(photo);
		}
		Album album = new Album();
		album.setAlbumName("Instagram");
		album.setPhotosAmount(photoList.size());
		album.setPhotoList(photoList);
		if (photoList.size() > 0) {
			album.setCoverPhotoLink(photoList.get(0).getSource());
		}
		return album;
	}

	public static String streamToString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		try {
			while ((read = is.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			is.close();
		}
		return out.toString("UTF-8");
	}

	/**
	 * Abre la URL en el navegador. ctx puede ser la Application, por eso FLAG_ACTIVITY_NEW_TASK.
	 */
	public static void openBrowserToURL(String url, Context ctx) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	// ***** Auxiliares *****

	/** Pedido que devuelve un usuario con su token (pares nombre, valor del formulario). */
	private static User userRequest(String method, String... pairs) {
		try {
			JSONObject json = new JSONObject(post(serviceUrl + method, form(pairs)));
			if (json.optInt("codigo") == OK) {
				return toUser(json);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static User toUser(JSONObject json) {
		User user = new User();
		user.setName(json.optString("nombre"));
		user.setLastName(json.optString("apellido"));
		user.setEmail(json.optString("email"));
		user.setToken(json.optString("token"));
		return user;
	}

	/** Código de respuesta de un pedido que solo lleva el token; 0 si no hubo conexión. */
	private static int codeOf(String method, String token) {
		try {
			return new JSONObject(post(serviceUrl + method, form("token", token))).optInt("codigo");
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Antes de devolver 0 deja en LoginActivity.errorCode un recurso de texto, que los que llaman
	 * muestran en un Toast.
	 */
	private static int createCart(String body) {
		try {
			int code = new JSONObject(post(serviceUrl + "createcart", body)).optInt("codigo");
			if (code == OK || code == TOKEN_EXPIRED || code == PHOTO_NOT_FOUND) {
				return code;
			}
			LoginActivity.errorCode = R.string.transfer_error;
		} catch (Exception e) {
			e.printStackTrace();
			LoginActivity.errorCode = R.string.could_not_connect;
		}
		return 0;
	}

	/** Arma un cuerpo x-www-form-urlencoded con pares nombre, valor (null se envía vacío). */
	private static String form(String... pairs) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1] == null ? "" : pairs[i + 1], "UTF-8"));
		}
		return sb.toString();
	}

	private static String get(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			return streamToString(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	private static String post(String url, String body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			return streamToString(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}
}
