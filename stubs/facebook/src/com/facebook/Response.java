// Stand-in for the Facebook Android SDK 3.x: com.facebook.Response (the result of a Graph request).
// The Graph object is the parsed JSON of the answer; it also serves as GraphUser for getGraphObjectAs.
package com.facebook;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONObject;

public class Response {
	private final GraphObject graphObject;
	private final FacebookRequestError error;

	Response(JSONObject json, FacebookRequestError error) {
		this.graphObject = json == null ? null : new JsonGraphObject(json);
		this.error = error;
	}

	public final FacebookRequestError getError() {
		return error;
	}

	public final GraphObject getGraphObject() {
		return graphObject;
	}

	public final <T extends GraphObject> T getGraphObjectAs(Class<T> graphObjectClass) {
		// The stored object is cast as it is, so only GraphObject and GraphUser succeed here; the
		// SDK instead wraps the JSON in a proxy of whatever GraphObject interface is asked for.
		return graphObject == null ? null : graphObjectClass.cast(graphObject);
	}

	private static final class JsonGraphObject implements GraphUser {
		private final JSONObject json;

		JsonGraphObject(JSONObject json) {
			this.json = json;
		}

		@Override
		public JSONObject getInnerJSONObject() {
			return json;
		}

		@Override
		public Object getProperty(String propertyName) {
			Object value = json.opt(propertyName);
			return value == JSONObject.NULL ? null : value;
		}

		private String getString(String propertyName) {
			Object value = getProperty(propertyName);
			return value == null ? null : value.toString();
		}

		@Override
		public String getId() {
			return getString("id");
		}

		@Override
		public String getName() {
			return getString("name");
		}

		@Override
		public String getFirstName() {
			return getString("first_name");
		}

		@Override
		public String getLastName() {
			return getString("last_name");
		}
	}
}
