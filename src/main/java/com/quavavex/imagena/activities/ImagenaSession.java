/*
 * Keeps the logged-in user's session in the private preferences file "Imagena_Preferences".
 * storeSession writes the token, its source and the user fields, the getters read them back, and
 * resetAccessToken clears them. A single editor taken in the constructor is reused by every write,
 * and each write ends in commit.
 */
package com.quavavex.imagena.activities;

import android.content.Context;
import android.content.SharedPreferences;

public class ImagenaSession {
    private static final String API_ACCESS_TOKEN = "access_token";
    private static final String API_ID = "id";
    private static final String API_LAST_NAME = "last_name";
    private static final String API_NAME = "name";
    private static final String API_USERNAME = "username";
    private static final String SHARED = "Imagena_Preferences";
    private static final String TOKEN_SOURCE = "token_source";
    private SharedPreferences.Editor editor;
    private SharedPreferences sharedPref;

    public ImagenaSession(Context context) {
        this.sharedPref = context.getSharedPreferences(SHARED, Context.MODE_PRIVATE);
        this.editor = this.sharedPref.edit();
    }

    public String getSharedName() {
        return SHARED;
    }

    /**
     * Writes all six keys and returns the result of commit(), which is true only when the values
     * were written to storage. commit runs synchronously on the calling thread.
     */
    public boolean storeSession(String token, String tokenSource, String id, String username, String name, String lastName) {
        this.editor.putString(API_ID, id);
        this.editor.putString(API_NAME, name);
        this.editor.putString(API_LAST_NAME, lastName);
        this.editor.putString(API_ACCESS_TOKEN, token);
        this.editor.putString(TOKEN_SOURCE, tokenSource);
        this.editor.putString(API_USERNAME, username);
        return this.editor.commit();
    }

    public void storeAccessToken(String token) {
        this.editor.putString(API_ACCESS_TOKEN, token);
        // The commit result is discarded here, so a failed write goes unreported.
        this.editor.commit();
    }

    /**
     * Putting null for a key acts as removing it, so the getters then return null. last_name is
     * not among the keys cleared. Returns the commit result.
     */
    public boolean resetAccessToken() {
        this.editor.putString(API_ID, null);
        this.editor.putString(API_NAME, null);
        this.editor.putString(API_ACCESS_TOKEN, null);
        this.editor.putString(TOKEN_SOURCE, null);
        this.editor.putString(API_USERNAME, null);
        return this.editor.commit();
    }

    public String getUsername() {
        return this.sharedPref.getString(API_USERNAME, null);
    }

    public String getId() {
        return this.sharedPref.getString(API_ID, null);
    }

    public String getName() {
        return this.sharedPref.getString(API_NAME, null);
    }

    public String getAccessToken() {
        return this.sharedPref.getString(API_ACCESS_TOKEN, null);
    }

    /**
     * Holds "imagena" or "facebook" as written by LoginActivity, or null when no session is stored
     * or it has been reset.
     */
    public String getTokenSource() {
        return this.sharedPref.getString(TOKEN_SOURCE, null);
    }
}
