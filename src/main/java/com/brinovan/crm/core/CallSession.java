/*
 * Holds the single current call attempt in static fields and mirrors every field into a private
 * SharedPreferences file, so the state survives across broadcasts and process restarts. begin
 * resets all fields and writes them at once under the state "initiated". A component that may run
 * in a fresh process must call load before it reads the fields. persist writes every field plus
 * the last state, its duration and a pending_result flag, and clear wipes the file and reloads the
 * defaults.
 */
package com.brinovan.crm.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The one current call attempt. The receiver and the plugin read the static fields, and the
 * SharedPreferences keep them across broadcasts and process restarts.
 */
public final class CallSession {
    private static final String PREFS = "crm_call_session";
    // The final states the receiver checks; each leaves an outcome pending for the web app.
    private static final List<String> FINAL_STATES =
        Arrays.asList("ended", "failed", "incoming_ended", "incoming_missed");

    public static String attemptId;
    public static String phoneNumber;
    public static String direction = "outgoing";
    public static boolean connected;
    public static long startTime;
    public static long connectTime;
    public static long endTime;
    /**
     * -1 means no SIM slot is known; outgoing attempts always start with it.
     */
    public static int simSlot = -1;

    private CallSession() {}

    public static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void start(Context context, String id, String number) {
        begin(context, id, number, "outgoing", -1);
    }

    // The phone makes the id of an incoming attempt, as no web app call names it.
    public static void startIncoming(Context context, String number, int slot) {
        begin(context, "incoming-" + UUID.randomUUID(), number, "incoming", slot);
    }

    private static void begin(Context context, String id, String number, String callDirection, int slot) {
        attemptId = id;
        phoneNumber = number;
        direction = callDirection;
        simSlot = slot;
        connected = false;
        startTime = System.currentTimeMillis();
        connectTime = 0;
        endTime = 0;
        // Stored at once, so the receiver's load sees this attempt and not the last final state.
        persist(context, "initiated", 0L);
    }

    /**
     * Keys that are missing give the defaults: empty id and number, direction "outgoing", not
     * connected, zero times and slot -1.
     */
    public static void load(Context context) {
        SharedPreferences p = preferences(context);
        attemptId = p.getString("attempt_id", "");
        phoneNumber = p.getString("phone_number", "");
        direction = p.getString("direction", "outgoing");
        connected = p.getBoolean("connected", false);
        startTime = p.getLong("start_time", 0L);
        connectTime = p.getLong("connect_time", 0L);
        endTime = p.getLong("end_time", 0L);
        simSlot = p.getInt("sim_slot", -1);
    }

    /**
     * commit writes synchronously, so a load that follows, even in another component, sees these
     * values. For example, persist(ctx, "ended", 42) stores duration 42 with pending_result true,
     * while "offhook" stores pending_result false.
     */
    public static void persist(Context context, String state, long duration) {
        preferences(context).edit()
            .putString("attempt_id", attemptId)
            .putString("phone_number", phoneNumber)
            .putString("direction", direction)
            .putBoolean("connected", connected)
            .putLong("start_time", startTime)
            .putLong("connect_time", connectTime)
            .putLong("end_time", endTime)
            .putInt("sim_slot", simSlot)
            .putString("last_state", state)
            .putLong("duration", duration)
            .putBoolean("pending_result", FINAL_STATES.contains(state))
            .commit();
    }

    /**
     * Reloading after the wipe puts the defaults back into the static fields, so readers see no
     * attempt rather than the one just cleared.
     */
    public static void clear(Context context) {
        preferences(context).edit().clear().commit();
        load(context);
    }
}
