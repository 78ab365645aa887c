/*
 * Stores the CRM bearer token in a private SharedPreferences file and reads it back. ApiClient
 * reads the token for every request.
 */
package com.brinovan.crm.network;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the CRM sign-in token that the web app hands over.
 */
public final class AuthManager {
    private static final String PREFS = "crm_auth";
    private static final String TOKEN = "token";

    private AuthManager() {}

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void saveToken(Context context, String token) {
        // commit writes synchronously, so a getToken that follows, even from a sync worker, sees
        // the new token.
        preferences(context).edit().putString(TOKEN, token).commit();
    }

    /** The saved token, "" when none was saved. */
    public static String getToken(Context context) {
        return preferences(context).getString(TOKEN, "");
    }
}
