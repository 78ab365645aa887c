/*
 * Shows a high-priority notification for an incoming call, first trying to name the caller by
 * looking the number up on the CRM server. The HTTP lookup runs on its own thread, and show()
 * always runs afterwards with whatever title and body survived. A missing token, a missing number,
 * a non-200 reply or any error keeps the plain defaults.
 */
package com.brinovan.crm.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.brinovan.crm.MainActivity;
import com.brinovan.crm.network.ApiClient;
import com.brinovan.crm.network.AuthManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class IncomingCallNotifier {
    /**
     * Channel id used both to create the channel and to build each notification.
     */
    private static final String CHANNEL = "crm_incoming_calls";

    public static void lookupAndNotify(Context context, String phone) {
        new Thread(() -> {
            String title = "Incoming call";
            String body = phone == null || phone.isEmpty() ? "Unknown number" : phone;
            HttpURLConnection conn = null;
            try {
                String token = AuthManager.getToken(context);
                // Throwing here skips the lookup but still reaches show() with the default text.
                if (token.isEmpty() || phone == null || phone.isEmpty()) throw new Exception("No CRM lookup");
                URL url = new URL(ApiClient.baseUrl() + "/call-center/leads-find-phone?phone=" + URLEncoder.encode(phone, "UTF-8"));
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(8000); conn.setReadTimeout(8000);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                // Any other status code leaves the defaults in place. A 200 reply without a "data"
                // object is taken to mean the number is not in the CRM.
                if (conn.getResponseCode() == 200) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder(); String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                    JSONObject data = new JSONObject(sb.toString()).optJSONObject("data");
                    if (data != null) {
                        title = data.optString("customer_name", "CRM customer");
                        // Missing campaign or status fields leave empty parts between the
                        // separators.
                        body = data.optString("mobile_number", phone) + " · " + data.optString("campaign", "") + " · " + data.optString("status", "");
                    } else {
                        title = "Unknown incoming number";
                        body = phone + " · Tap to create CRM lead";
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // Also closes the response stream that the reader wraps.
                if (conn != null) conn.disconnect();
            }
            show(context, title, body);
        }).start();
    }

    private static void show(Context context, String title, String body) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists does not add a second one, so this is done on
        // every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) nm.createNotificationChannel(new NotificationChannel(CHANNEL, "CRM incoming calls", NotificationManager.IMPORTANCE_HIGH));
        Intent i = new Intent(context, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The same request code and notification id, 4201, are used each time, so a new incoming
        // call replaces the previous notification instead of stacking. Tapping opens MainActivity,
        // reusing an existing instance at the top.
        PendingIntent pi = PendingIntent.getActivity(context, 4201, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build();
        nm.notify(4201, n);
    }
}
