/*
 * The app's start on this machine, where Robolectric is the Android host: MainActivity starts as
 * on a phone (AppHost), with the CRM API stand-in on loopback, then a session file is replayed,
 * one JSON object a line: the web app's calls and the phone's events. Run it with
 * mvn -q test -Dtest=AppStart [-Dsession=<file>] (README).
 */
package com.brinovan.crm.stubs;

import android.app.Notification;

import androidx.work.WorkManager;

import com.getcapacitor.PluginCall;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        String session = System.getProperty("session", "stubs/sample-session.jsonl");
        try (AppHost host = new AppHost()) {
            System.out.println("app started: MainActivity created");
            System.out.println("CallPlugin loaded in the bridge: " + (host.call("getAppInfo", null).getResolved() != null));
            host.await(() -> false, 500);
            System.out.println("periodic sync enqueued: " + !WorkManager.getInstance(host.app)
                .getWorkInfosForUniqueWork("leadpro-call-sync-periodic").get().isEmpty());
            System.out.println("replaying " + session);
            for (String line : Files.readAllLines(Paths.get(session))) {
                if (line.trim().isEmpty()) continue;
                try {
                    replay(host, new JSONObject(line));
                } catch (Exception e) {
                    System.out.println("error in line " + line + ": " + e);
                }
            }
            System.out.println("CRM server received:");
            for (CrmApiServer.Request request : host.crm.requests()) {
                System.out.println("  " + request.method + " " + request.path + " " + request.body);
            }
            System.out.println("notifications posted:");
            for (Notification notification : host.notifications()) {
                System.out.println("  " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }

    private static void replay(AppHost host, JSONObject line) throws Exception {
        if (line.has("call")) {
            String method = line.getString("call");
            PluginCall call = host.call(method, line.optJSONObject("data"));
            System.out.println(call.getRejectMessage() != null ? method + " reject " + call.getRejectMessage()
                : method + " resolve " + call.getResolved());
        } else if (line.has("grant")) {
            JSONArray names = line.getJSONArray("grant");
            String[] granted = new String[names.length()];
            for (int i = 0; i < granted.length; i++) granted[i] = names.getString(i);
            host.grant(granted);
        } else if (line.has("sims")) {
            JSONArray sims = line.getJSONArray("sims");
            for (int i = 0; i < sims.length(); i++) {
                host.addSim(sims.getJSONObject(i).getInt("slot"), sims.getJSONObject(i).getInt("subscription"));
            }
        } else if (line.has("dialer")) {
            host.dialer(line.getBoolean("dialer"));
        } else if (line.has("calllog")) {
            JSONObject row = line.getJSONObject("calllog");
            host.callLog(row.optString("number"), row.getInt("type"), row.optLong("duration"), row.optString("account", null));
        } else if (line.has("phone")) {
            host.phone(line.getString("phone"), line.optString("number", null),
                line.has("slot") ? Integer.valueOf(line.getInt("slot")) : null);
        } else if (line.has("lead")) {
            host.crm.addLead(line.getJSONObject("lead"));
        } else if (line.has("wait")) {
            host.await(() -> false, line.getLong("wait"));
        } else {
            throw new IllegalArgumentException("not a session line");
        }
    }
}
