/*
 * Turns call events into JSON payloads and stores each one in a persistent SQLite queue, then asks
 * the background worker to send it; nothing here talks to the network. Every public method marks
 * its payload device_verified and goes through durable, which adds the attempt id, stores the row
 * and starts a one-time sync. Exceptions are printed and swallowed, so callers never learn whether
 * a payload was queued.
 */
package com.brinovan.crm.network;

import android.content.Context;

import org.json.JSONObject;

public class CallRepository {
    /**
     * attempt_id is put into the body before it is turned into a string, so the stored payload
     * carries it. The row is written to disk before syncNow is called, so it survives if the
     * process dies before sending.
     */
    private static void durable(Context context, String attemptId, String endpoint, JSONObject data) {
        try {
            data.put("attempt_id", attemptId);
            CallSyncQueue.get(context).enqueue(attemptId, endpoint, data.toString());
            CallSyncWorker.syncNow(context);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public static void sendStatus(Context context, String attemptId, String status) {

        // A null or blank attempt id is dropped silently and nothing is queued.
        if (attemptId == null || attemptId.trim().isEmpty()) return;

        try {

            JSONObject data = new JSONObject();
            data.put("status", status);
            data.put("device_verified", true);
            durable(context, attemptId, "/call-center/update-call", data);

        } catch (Exception e) {

            e.printStackTrace();

        }
    }

    public static void sendConnected(Context context, String attemptId) {

        sendStatus(context, attemptId, "connected");
    }

    public static void sendCompleted(Context context, String attemptId, long duration) {

        try {

            JSONObject data = new JSONObject();
            data.put("status", "completed");
            data.put("duration", duration);
            data.put("device_verified", true);
            durable(context, attemptId, "/call-center/complete-call", data);

        } catch (Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * The result goes to the update-call endpoint, not complete-call. A negative duration such as
     * -3 is sent as 0, and a null cause is sent as an empty string.
     */
    public static void sendFinalResult(Context context, String attemptId, String status, long duration, String cause) {
        if(attemptId==null || attemptId.trim().isEmpty()) return;
        try{JSONObject d=new JSONObject();d.put("status",status);d.put("duration",Math.max(0,duration));d.put("disconnect_cause",cause==null?"":cause);d.put("device_verified",true);durable(context,attemptId,"/call-center/update-call",d);}catch(Exception e){e.printStackTrace();}
    }
}
