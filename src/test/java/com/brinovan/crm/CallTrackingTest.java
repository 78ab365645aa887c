package com.brinovan.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.brinovan.crm.stubs.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CallTrackingTest extends AppTestBase {
    private static final String RINGING = TelephonyManager.EXTRA_STATE_RINGING;
    private static final String OFFHOOK = TelephonyManager.EXTRA_STATE_OFFHOOK;
    private static final String IDLE = TelephonyManager.EXTRA_STATE_IDLE;

    @Test
    public void outgoingCallIsTrackedFromDialToItsOutcome() throws Exception {
        host.grant(AppHost.PHONE_PERMISSIONS);
        resolve("setToken", "token", "tok");

        resolve("dial", "number", "5551234567", "attemptId", "a1");
        host.phone(OFFHOOK, null, null);
        assertEquals("offhook", state().getString("state"));
        // The row's formatted number "+1 555-123-4567" must match the dialed 5551234567.
        host.callLog("+1 555-123-4567", CallLog.Calls.OUTGOING_TYPE, 42, "3");
        host.phone(IDLE, null, null);
        // The outcome follows IDLE only after the call log is read, so the test polls for up to 15
        // seconds.
        assertTrue(host.await(() -> "ended".equals(stateOf()), 15000));
        // The duration, 42 seconds, comes from the call-log row.
        assertEquals(42, state().getLong("duration"));
        assertTrue(state().getBoolean("pending"));
        assertTrue(host.await(() -> resolve("getSyncStatus").optInt("pending", -1) == 0, 10000));
        // Only initiated and dialing go to update-call. The end of the call is sent to
        // complete-call with the attempt id and its 42 seconds.
        assertEquals(List.of("initiated", "dialing"), statuses("a1"));
        JSONObject completed = bodies("/call-center/complete-call").get(0);
        assertEquals("a1", completed.getString("attempt_id"));
        assertEquals(42, completed.getLong("duration"));

        // A second IDLE after the outcome queues nothing more.
        host.phone(IDLE, null, null);
        assertEquals("ended", stateOf());
        assertEquals(0, resolve("getSyncStatus").getInt("pending"));

        // Without a matching call-log row the attempt did not connect. An IDLE repeated while the
        // call log is still read reports nothing more.
        resolve("dial", "number", "5559876543", "attemptId", "a2");
        host.phone(OFFHOOK, null, null);
        host.phone(IDLE, null, null);
        // A second IDLE arrives while the call log is still being read.
        host.phone(IDLE, null, null);
        assertTrue(host.await(() -> "failed".equals(stateOf()), 16000));
        assertTrue(host.await(() -> statuses("a2").contains("not_connected"), 10000));
        assertTrue(host.await(() -> resolve("getSyncStatus").optInt("pending", -1) == 0, 10000));
        Set<String> notConnected = new HashSet<>();
        for (JSONObject body : bodies("/call-center/update-call")) {
            if ("not_connected".equals(body.getString("status"))) notConnected.add(body.getString("client_event_id"));
        }
        // Both IDLEs together give a single not_connected event; any repeats share one
        // client_event_id.
        assertEquals(1, notConnected.size());
        // The failed attempt a2 sends no complete-call.
        for (JSONObject body : bodies("/call-center/complete-call")) assertEquals("a1", body.getString("attempt_id"));
    }

    @Test
    public void incomingCallsAreTrackedOnRegisteredSimsOnly() throws Exception {
        host.grant(AppHost.PHONE_PERMISSIONS);
        host.addSim(0, 3);
        host.addSim(1, 5);
        // Only slot 0 is registered, so rings on slot 1 must be ignored.
        resolve("setRegisteredSimSlots", "slots", new JSONArray("[0]"));

        // A ring on slot 0 starts an incoming attempt whose id the phone creates.
        host.phone(RINGING, "5550001111", 0);
        JSONObject ringing = state();
        assertEquals("ringing", ringing.getString("state"));
        assertEquals("incoming", ringing.getString("direction"));
        assertEquals(0, ringing.getInt("simSlot"));
        host.callLog("5550001111", CallLog.Calls.INCOMING_TYPE, 30, "3");
        host.phone(IDLE, null, null);
        // An INCOMING_TYPE row of 30 seconds turns the attempt into incoming_ended with that
        // duration.
        assertTrue(host.await(() -> "incoming_ended".equals(stateOf()), 15000));
        assertEquals(30, state().getLong("duration"));
        // The outcome is acknowledged before the next ring.
        resolve("acknowledgeOutcome");

        host.phone(RINGING, "5550002222", 0);
        // A MISSED_TYPE row with no duration gives incoming_missed.
        host.callLog("5550002222", CallLog.Calls.MISSED_TYPE, 0, "3");
        host.phone(IDLE, null, null);
        assertTrue(host.await(() -> "incoming_missed".equals(stateOf()), 15000));
        resolve("acknowledgeOutcome");

        // A ring on an unregistered slot starts nothing.
        host.phone(RINGING, "5550003333", 1);
        // The state shows no attempt id, so nothing was tracked.
        assertEquals("", state().getString("attemptId"));

        // A ring without a slot is tracked until the call log shows an unregistered SIM.
        host.phone(RINGING, "5550004444", null);
        assertEquals("ringing", stateOf());
        // The row names account "5", the account added for unregistered slot 1, so after IDLE the
        // attempt is dropped and the state reads empty.
        host.callLog("5550004444", CallLog.Calls.INCOMING_TYPE, 12, "5");
        host.phone(IDLE, null, null);
        assertTrue(host.await(() -> "".equals(stateOf()), 15000));
        assertEquals("", state().getString("attemptId"));
    }

    @Test
    public void ringPostsOneCallerNotification() throws Exception {
        host.grant(AppHost.PHONE_PERMISSIONS);
        resolve("setRegisteredSimSlots", "slots", new JSONArray("[0]"));
        host.crm.addLead(new JSONObject().put("mobile_number", "+91 98765 43210")
            .put("customer_name", "Asha Rao").put("campaign", "Home loans").put("status", "hot"));

        // With no token saved, the title is generic and the text is the raw number.
        ringAndAwait("919876543210", "Incoming call");
        assertEquals("919876543210", text(host.notifications().get(0)));

        resolve("setToken", "token", "tok");
        // With a token, the lead's name becomes the title. The text joins the lead's number,
        // campaign and status with " · ".
        ringAndAwait("919876543210", "Asha Rao");
        assertEquals("+91 98765 43210 · Home loans · hot", text(host.notifications().get(0)));

        ringAndAwait("5550009999", "Unknown incoming number");
        // A number with no lead gets its own title, and there is still one notification, so it
        // replaced the last one rather than adding to it.
        assertEquals(1, host.notifications().size());
    }

    private void ringAndAwait(String number, String title) throws Exception {
        resolve("acknowledgeOutcome");
        host.phone(RINGING, number, 0);
        // The helper waits up to 10 seconds for exactly one notification with the expected title.
        assertTrue(host.await(() -> host.notifications().size() == 1
            && title.equals(String.valueOf(host.notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE))), 10000));
    }

    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private JSONObject state() {
        return resolve("getCallState");
    }

    private String stateOf() {
        return state().optString("state");
    }
}
