// Stand-in for the Facebook Android SDK 3.x: com.facebook.model.GraphUser (the Graph API "me" object).
package com.facebook.model;

public interface GraphUser extends GraphObject {
	String getId();

	String getName();

	String getFirstName();

	String getLastName();
}
