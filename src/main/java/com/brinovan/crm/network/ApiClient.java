/*
 * Sends JSON POST requests to the CRM API with the saved token as a bearer header and gives
 * callers only a success flag. Every failure folds into false.
 */
package com.brinovan.crm.network;

import android.content.Context;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Talks to the CRM API with the saved sign-in token.
 */
public final class ApiClient {
    private static final String DEFAULT_BASE_URL = "https://callcenter.example/api";

    private ApiClient() {}

    /** The CRM API base; the system property crm.api.url points it elsewhere. */
    public static String baseUrl() {
        return System.getProperty("crm.api.url", DEFAULT_BASE_URL);
    }

    /** POSTs the JSON to the endpoint. True only for a 2xx answer; never throws. */
    public static boolean postBlocking(Context context, String endpoint, JSONObject body) {
        HttpURLConnection conn = null;
        try {
            // The endpoint is appended to the base as given, so it must begin with "/". The base
            // URL is read on every call.
            conn = (HttpURLConnection) new URL(baseUrl() + endpoint).openConnection();
            // Connect and read each time out after 8 seconds, so the call can block for many
            // seconds and must not run on the main thread.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + AuthManager.getToken(context));
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            return code >= 200 && code < 300;
        } catch (Exception e) {
            return false;
        } finally {
            // The connection is always released, whether the post succeeded, failed or threw.
            if (conn != null) conn.disconnect();
        }
    }
}
