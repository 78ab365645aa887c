package com.brinovan.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.role.RoleManager;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.brinovan.crm.network.AuthManager;
import com.brinovan.crm.stubs.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.util.ReflectionHelpers;

public class CallPluginTest extends AppTestBase {
    @Test
    public void setTokenRefusesBlankAndSavesTheToken() throws Exception {
        // A token of only spaces is rejected and nothing is stored, so getToken still gives its
        // default.
        assertEquals("Token is required", reject("setToken", "token", "  "));
        assertEquals("", AuthManager.getToken(host.app));
        assertTrue(resolve("setToken", "token", "tok-1").getBoolean("success"));
        assertEquals("tok-1", AuthManager.getToken(host.app));
    }

    @Test
    public void setRegisteredSimSlotsKeepsSlotsZeroToFour() throws Exception {
        // Only numbers from 0 to 4 survive, in the order given. From [1,"x",7,0], "x" is not a
        // number and 7 is out of range, leaving "1,0".
        assertEquals("1,0", resolve("setRegisteredSimSlots", "slots", new JSONArray("[1,\"x\",7,0]")).getString("slots"));
        assertTrue(resolve("getDeviceHealth").getBoolean("registeredSim"));
        // An empty array clears the slots, and the health report then shows no registered SIM.
        assertEquals("", resolve("setRegisteredSimSlots", "slots", new JSONArray()).getString("slots"));
        assertFalse(resolve("getDeviceHealth").getBoolean("registeredSim"));
    }

    @Test
    public void dialChecksPermissionAndNumberThenCallsOnTheRegisteredSim() throws Exception {
        // Two of the phone permissions are not enough, so dial rejects before the number is
        // checked.
        host.grant("CALL_PHONE", "READ_PHONE_STATE");
        assertEquals("Phone permission is required to make and track calls",
            reject("dial", "number", "5551234567", "attemptId", "a1"));
        host.grant(AppHost.PHONE_PERMISSIONS);
        resolve("setToken", "token", "tok");
        assertEquals("A valid numeric phone number is required", reject("dial", "number", "+1 555 123", "attemptId", "a1"));

        // The expected account "3" below is the one added for slot 0, although slot 1 comes first
        // in the registered list.
        host.addSim(0, 3);
        host.addSim(1, 5);
        resolve("setRegisteredSimSlots", "slots", new JSONArray("[1,0]"));
        // startCall resolves with the same attempt id that was passed in.
        JSONObject dialed = resolve("startCall", "number", "5551234567", "attemptId", "a1");
        assertEquals("a1", dialed.getString("attemptId"));
        // Without the dialer role, the call goes out as an ACTION_CALL intent that carries the
        // chosen SIM's phone account handle.
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, intent.getAction());
        assertEquals("tel:5551234567", intent.getDataString());
        PhoneAccountHandle account = intent.getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE);
        assertEquals("3", account.getId());
        assertEquals("initiated", resolve("getCallState").getString("state"));
        assertTrue(host.await(() -> statuses("a1").contains("initiated"), 10000));
    }

    @Test
    public void dialBeforeAndroid13NeedsNoNotificationPermission() throws Exception {
        // Android 12 has no POST_NOTIFICATIONS to grant.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        // Only four permissions are granted on Android 12, yet both calls still succeed.
        host.grant("CALL_PHONE", "READ_PHONE_STATE", "READ_PHONE_NUMBERS", "READ_CALL_LOG");
        assertTrue(resolve("prepareCallTracking").getBoolean("success"));
        assertTrue(resolve("dial", "number", "5551234567", "attemptId", "a1").getBoolean("success"));
    }

    @Test
    public void dialAsDefaultDialerPlacesTheCallThroughTelecom() throws Exception {
        host.grant(AppHost.PHONE_PERMISSIONS);
        host.addSim(1, 5);
        resolve("setRegisteredSimSlots", "slots", new JSONArray("[1]"));
        // With the dialer role held, the call is placed through TelecomManager with the slot-1
        // account "5", and no activity is started.
        host.dialer(true);
        resolve("dial", "number", "5551234567", "attemptId", "a2");
        ShadowTelecomManager telecom = shadowOf(host.activity.getSystemService(TelecomManager.class));
        ShadowTelecomManager.OutgoingCallRecord placed = telecom.getOnlyOutgoingCall();
        assertEquals("tel:5551234567", placed.address.toString());
        PhoneAccountHandle account = placed.extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE);
        assertEquals("5", account.getId());
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }

    @Test
    public void failedLaunchLeavesAnOutcomePendingUntilItsAttemptIsAcknowledged() throws Exception {
        host.grant(AppHost.PHONE_PERMISSIONS);
        resolve("setToken", "token", "tok");
        // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
        // resolves the intent, so the call launch fails.
        shadowOf(host.app).checkActivities(true);
        assertTrue(reject("dial", "number", "5551234567", "attemptId", "a3").startsWith("Phone app could not start the call"));
        JSONObject state = resolve("getCallState");
        assertEquals("a3", state.getString("attemptId"));
        assertEquals("5551234567", state.getString("number"));
        assertEquals("outgoing", state.getString("direction"));
        assertEquals("failed", state.getString("state"));
        // "failed" is a final state, so an outcome stays pending for the web app.
        assertTrue(state.getBoolean("pending"));

        // Acknowledging a different attempt id leaves the outcome pending. Only the matching id
        // clears it, after which the attempt id reads empty.
        resolve("acknowledgeOutcome", "attemptId", "stale");
        assertTrue(resolve("getCallState").getBoolean("pending"));
        resolve("acknowledgeOutcome", "attemptId", "a3");
        assertFalse(resolve("getCallState").getBoolean("pending"));
        assertEquals("", resolve("getCallState").getString("attemptId"));

        // The failed launch is still reported to the CRM as network_error, with the exception's
        // class name as the disconnect cause.
        assertTrue(host.await(() -> statuses("a3").contains("network_error"), 10000));
        for (JSONObject body : bodies("/call-center/update-call")) {
            if ("network_error".equals(body.getString("status"))) {
                assertEquals("ActivityNotFoundException", body.getString("disconnect_cause"));
            }
        }
    }

    @Test
    public void prepareCallTrackingReportsWhetherPermissionsAreGranted() throws Exception {
        host.grant("CALL_PHONE");
        // Missing permissions give success false rather than a rejection.
        assertFalse(resolve("prepareCallTracking").getBoolean("success"));
        host.grant(AppHost.PHONE_PERMISSIONS);
        assertTrue(resolve("prepareCallTracking").getBoolean("success"));
    }

    @Test
    public void defaultDialerRoleIsRequestedUntilHeld() throws Exception {
        JSONObject requested = resolve("requestDefaultDialer");
        assertTrue(requested.getBoolean("supported"));
        assertFalse(requested.getBoolean("active"));
        ShadowActivity.IntentForResult request = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.intent.getAction());
        // The role screen finishes at once unless it was started for a result.
        assertTrue(request.requestCode >= 0);
        // Clearing the started activities makes the later null check see only new starts.
        shadowOf(host.activity).clearNextStartedActivities();
        assertFalse(resolve("getDialerStatus").getBoolean("active"));

        // Once the role is held, a new request resolves active and starts no role screen.
        host.dialer(true);
        assertTrue(resolve("requestDefaultDialer").getBoolean("active"));
        assertNull(shadowOf(host.activity).getNextStartedActivity());
        assertTrue(resolve("getDialerStatus").getBoolean("active"));
    }

    @Test
    public void deviceHealthReportsPermissionsDialerBatteryAndSim() throws Exception {
        // With only READ_CALL_LOG granted, the call-log flag is true and the phone flag is false.
        host.grant("READ_CALL_LOG");
        shadowOf(host.activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(host.app.getPackageName(), true);
        resolve("setRegisteredSimSlots", "slots", new JSONArray("[0]"));
        JSONObject health = resolve("getDeviceHealth");
        assertTrue(health.getBoolean("callLogPermission"));
        assertFalse(health.getBoolean("phonePermission"));
        assertFalse(health.getBoolean("defaultDialer"));
        assertTrue(health.getBoolean("batteryUnrestricted"));
        assertTrue(health.getBoolean("registeredSim"));
    }

    @Test
    public void appInfoUpdateLinkAndExit() throws Exception {
        JSONObject info = resolve("getAppInfo");
        assertEquals("1.0.0", info.getString("version"));
        assertEquals(1, info.getLong("versionCode"));

        assertEquals("A secure update URL is required", reject("openUpdate", "url", "http://example.com/app.apk"));
        // A plain http URL starts nothing.
        assertNull(shadowOf(host.app).getNextStartedActivity());
        resolve("openUpdate", "url", "https://example.com/app.apk");
        // The update link is opened as ACTION_VIEW from the application context, not the activity.
        Intent view = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/app.apk", view.getDataString());

        resolve("exitApp");
        assertTrue(host.activity.isFinishing());
    }
}
