/*
 * Queries the system call log for rows dated from local midnight onward. scan turns each row into
 * an observed-call event in CallSyncQueue. Each event is keyed by a proof built from the row's
 * date, the digits of its number and its type, so the queue can refuse a row it already holds.
 * countToday counts the same rows. Both need call-log permission and report its absence as 0 or
 * -1.
 */
package com.brinovan.crm.network;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

/**
 * Reads today's calls from the phone's call log, so calls that the receiver missed still reach
 * the CRM.
 */
public final class CallLogReconciler {
    private static final String ENDPOINT = "/call-center/observed-call";

    private CallLogReconciler() {}

    /** Queues each of today's call-log rows once; returns how many were newly queued. */
    public static int scan(Context context) {
        int queued = 0;
        try (Cursor cursor = today(context, new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE,
                CallLog.Calls.DURATION, CallLog.Calls.DATE, CallLog.Calls.PHONE_ACCOUNT_ID})) {
            // A null cursor means no rows could be read, so nothing is queued.
            if (cursor == null) return 0;
            CallSyncQueue queue = CallSyncQueue.get(context);
            while (cursor.moveToNext()) {
                String number = cursor.getString(0);
                int type = cursor.getInt(1);
                // The column indices follow the projection order above: 0 number, 1 type, 2
                // duration, 3 date, 4 phone account id.
                long date = cursor.getLong(3);
                JSONObject payload = new JSONObject()
                    .put("number", number)
                    .put("type", type)
                    .put("duration", cursor.getLong(2))
                    .put("date", date)
                    .put("phone_account_id", cursor.getString(4));
                // The same row gives the same proof on every scan, so it is queued once.
                String proof = date + ":" + (number == null ? "" : number.replaceAll("\\D", "")) + ":" + type;
                // Worked example: a row with date 1000, number "+1 555-123-4567" and type 2 gives
                // the proof "1000:15551234567:2". The row counts only when enqueueObserved returns
                // true.
                if (queue.enqueueObserved(proof, date, ENDPOINT, payload.toString())) queued++;
            }
        } catch (SecurityException | JSONException e) {
            // A permission or JSON failure returns 0 even if earlier rows in this scan were
            // already queued.
            return 0;
        }
        return queued;
    }

    /** Counts today's call-log rows; -1 when the log can't be read. */
    public static int countToday(Context context) {
        try (Cursor cursor = today(context, new String[]{CallLog.Calls._ID})) {
            // Only the row count is needed, so the projection asks for the id column alone.
            return cursor == null ? -1 : cursor.getCount();
        } catch (SecurityException e) {
            return -1;
        }
    }

    /**
     * Midnight is taken in the device's default time zone, so "today" follows the phone's local
     * clock. Ascending date order queues the oldest row first.
     */
    private static Cursor today(Context context, String[] projection) {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        return context.getContentResolver().query(CallLog.Calls.CONTENT_URI, projection,
            CallLog.Calls.DATE + " >= ?", new String[]{String.valueOf(midnight.getTimeInMillis())},
            CallLog.Calls.DATE + " ASC");
    }
}
