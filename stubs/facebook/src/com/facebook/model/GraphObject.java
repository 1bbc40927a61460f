// Stand-in for the Facebook Android SDK 3.x: com.facebook.model.GraphObject (a Graph API JSON object).
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
	JSONObject getInnerJSONObject();

	/** The raw org.json value of the property (String, Number, Boolean, JSONObject, JSONArray), or null. */
	Object getProperty(String propertyName);
}
