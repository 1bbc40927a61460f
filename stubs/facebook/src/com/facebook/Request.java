// Stand-in for the Facebook Android SDK 3.x: com.facebook.Request (Graph API requests).
// A real HTTP GET of graphUrl + graphPath with the session's access_token; graphUrl is a setting
// (system property facebook.graph.url) pointing at the local Graph replacement.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Request {
	public static String graphUrl = System.getProperty("facebook.graph.url", "http://localhost:8765/graph/");

	private final Session session;
	private final String graphPath;
	private GraphUserCallback graphUserCallback;

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public Request(Session session, String graphPath) {
		this.session = session;
		this.graphPath = graphPath;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		Request request = new Request(session, "me");
		request.graphUserCallback = callback;
		return request;
	}

	/** Runs the GET on the calling thread (not the main thread on a device). */
	public final Response executeAndWait() {
		HttpURLConnection connection = null;
		try {
			String url = graphUrl + graphPath;
			String token = session == null ? null : session.getAccessToken();
			if (token != null) {
				url += (graphPath.contains("?") ? "&" : "?") + "access_token=" + URLEncoder.encode(token, "UTF-8");
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			String body = in == null ? "" : read(in);
			if (status >= 400) {
				JSONObject error = body.startsWith("{") ? new JSONObject(body).optJSONObject("error") : null;
				String message = error != null ? error.optString("message") : "HTTP " + status;
				return new Response(null, new FacebookRequestError(message));
			}
			return new Response(new JSONObject(body), null);
		} catch (Exception e) {
			return new Response(null, new FacebookRequestError(e.toString()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** Runs the GET on a background thread and calls the callback on the main looper. */
	public final void executeAsync() {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Response response = executeAndWait();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (graphUserCallback != null) {
							graphUserCallback.onCompleted(response.getGraphObjectAs(GraphUser.class), response);
						}
					}
				});
			}
		}, "facebook-request").start();
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
