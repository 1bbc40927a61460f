package com.quavavex.imagena.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.quavavex.imagena.beans.Album;
import com.quavavex.imagena.beans.Photo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Pedidos a la Graph API de Facebook (álbumes y fotos del usuario), descarga de fotos remotas y
 * la conexión para subir fotos al servicio.
 */
public class HttpConnector {

	/** Usuario de Facebook leído en el último sendRequests. */
	private static GraphUser user;

	/**
	 * Trae el usuario (/me), que queda para getUser(), y sus álbumes.
	 * @return los álbumes (link = id del álbum), o null si falló alguno de los dos pedidos
	 */
	public static ArrayList<Album> sendRequests(Session session) {
		Response meResponse = new Request(session, "me").executeAndWait();
		if (meResponse.getError() != null) {
			System.err.println("HttpConnector: " + meResponse.getError().getErrorMessage());
			return null;
		}
		user = meResponse.getGraphObjectAs(GraphUser.class);
		JSONArray data = getData(new Request(session, "me/albums").executeAndWait());
		if (user == null || data == null) {
			return null;
		}
		ArrayList<Album> albumList = new ArrayList<Album>();
		for (int i = 0; i < data.length(); i++) {
			JSONObject item = data.optJSONObject(i);
			Album album = new Album();
			album.setAlbumName(item.optString("name"));
			album.setPhotosAmount(item.optInt("count"));
			album.setLink(item.optString("id"));
			if (item.has("cover_photo")) {
				album.setCoverPhotoLink(Request.graphUrl + item.optString("cover_photo") + "/picture");
			}
			albumList.add(album);
		}
		return albumList;
	}

	/**
	 * Trae las fotos del álbum (source = URL http de la imagen).
	 * @return el mismo álbum con su photoList (vacía si el pedido falló)
	 */
	public static Album sendPhotosRequest(Session session, Album album) {
		ArrayList<Photo> photoList = new ArrayList<Photo>();
		JSONArray data = getData(new Request(session, album.getLink() + "/photos").executeAndWait());
		for (int i = 0; data != null && i < data.length(); i++) {
			JSONObject item = data.optJSONObject(i);
			Photo photo = new Photo();
			photo.setSource(item.optString("source"));
			photo.setPhotoName(item.optString("name", item.optString("id")));
			photoList.add(photo);
		}
		album.setPhotoList(photoList);
		return album;
	}

	public static GraphUser getUser() {
		return user;
	}

	/**
	 * Descarga la foto de getSource().
	 * @return el bitmap, o null si no se pudo descargar
	 */
	public static Bitmap getPhotoBitmap(Photo photo) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(photo.getSource()).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
				conn.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Conexión POST multipart para subir una parte de una foto. El que llama escribe el cuerpo
	 * (que empieza con "--" + boundary). fileSize es el tamaño de la parte: el cuerpo va en Base64
	 * y es más largo, así que no se fija la longitud.
	 */
	public static HttpURLConnection establishConnection(URL url, String boundary, int fileSize) throws MalformedURLException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(60000);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return conn;
	}

	/** "data" de una respuesta de la Graph API, o null si hubo error. */
	private static JSONArray getData(Response response) {
		GraphObject graphObject = response.getGraphObject();
		if (response.getError() != null || graphObject == null) {
			return null;
		}
		JSONArray data = graphObject.getInnerJSONObject().optJSONArray("data");
		return data != null ? data : new JSONArray();
	}
}
