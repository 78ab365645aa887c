/*
 * Connects the CRM web app to Android SIM calling through Capacitor. It checks and requests the
 * default dialer role, stores registered SIM slots and an auth token, and places calls once the
 * "phone" permission alias is granted. It also reports call state, sync queue status and device
 * health. Dialing runs through dial or startCall, then phoneGranted. If permissions are missing,
 * the request goes to phonePermissionCallback; once granted it reaches placeCall, which starts a
 * CallSession before choosing Telecom placement or an ACTION_CALL intent. The
 * "registered_sim_slots" preference is shared: setRegisteredSimSlots writes it, and
 * findRegisteredSimPhoneAccount and getDeviceHealth read it.
 */
package com.brinovan.crm.plugins;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.brinovan.crm.core.CallSession;
import com.brinovan.crm.network.AuthManager;
import com.brinovan.crm.network.CallLogReconciler;
import com.brinovan.crm.network.CallRepository;
import com.brinovan.crm.network.CallSyncQueue;
import com.brinovan.crm.network.CallSyncWorker;

import java.util.List;

/**
 * Capacitor bridge between the CRM web app and Android SIM calling.
 */
@CapacitorPlugin(
    name = "CallPlugin",
    permissions = {
        @Permission(
            alias = "phone",
            strings = {
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS,
                Manifest.permission.READ_CALL_LOG,
                Manifest.permission.POST_NOTIFICATIONS
            }
        )
    }
)
public class CallPlugin extends Plugin {
    // Request code passed with the dialer role screen started in requestDefaultDialer.
    private static final int REQUEST_DEFAULT_DIALER = 1;

    @PluginMethod
    public void requestDefaultDialer(PluginCall call) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                RoleManager roleManager = (RoleManager) getContext().getSystemService(Context.ROLE_SERVICE);
                if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_DIALER)) {
                    if (!roleManager.isRoleHeld(RoleManager.ROLE_DIALER)) {
                        Intent request = roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER);
                        // The role screen needs a calling package, which only a start for a result gives.
                        getActivity().startActivityForResult(request, REQUEST_DEFAULT_DIALER);
                    }
                    // "active" is read right after the screen is shown, so it is false on a first
                    // request even if the user then accepts.
                    call.resolve(new JSObject().put("supported", true).put("active", roleManager.isRoleHeld(RoleManager.ROLE_DIALER)));
                    return;
                }
            }

            // Without the dialer role, report whether this app is already the default dialer package.
            TelecomManager telecomManager = (TelecomManager) getContext().getSystemService(Context.TELECOM_SERVICE);
            // Reached below Android 10 or when the dialer role is unavailable; "supported" is
            // still reported as true here.
            boolean active = telecomManager != null
                && getContext().getPackageName().equals(telecomManager.getDefaultDialerPackage());
            call.resolve(new JSObject().put("supported", true).put("active", active));
        } catch (Exception error) {
            // Any exception from the role or telecom services rejects the call with the error
            // attached.
            call.reject("Unable to request the default Phone app role", error);
        }
    }

    @PluginMethod
    public void getDialerStatus(PluginCall call) {
        TelecomManager telecomManager = (TelecomManager) getContext().getSystemService(Context.TELECOM_SERVICE);
        // A missing TelecomManager counts as not being the default dialer, the same rule placeCall
        // and getDeviceHealth use.
        boolean active = telecomManager != null
            && getContext().getPackageName().equals(telecomManager.getDefaultDialerPackage());
        call.resolve(new JSObject().put("active", active));
    }

    @PluginMethod
    public void setRegisteredSimSlots(PluginCall call) {
        // Only slot indexes are persisted; the phone account handle is resolved when a call starts.
        JSArray array = call.getArray("slots");
        // Keeps only slots 0 to 4 in input order, joined by commas. Example: [0, 1, 7, "x", -2]
        // gives "0,1", because optInt turns "x" into -1 and the range check drops 7 and -2.
        // Duplicates are kept, so [1, 1] gives "1,1".
        StringBuilder csv = new StringBuilder();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                int slot = array.optInt(i, -1);
                if (slot >= 0 && slot <= 4) {
                    if (csv.length() > 0) csv.append(",");
                    csv.append(slot);
                }
            }
        }
        // An absent or fully filtered array stores an empty string, which clears the registration.
        // commit writes synchronously, so a dial right after sees the new slots.
        getContext().getSharedPreferences("crm_call_settings", Context.MODE_PRIVATE)
            .edit().putString("registered_sim_slots", csv.toString()).commit();
        call.resolve(new JSObject().put("slots", csv.toString()));
    }

    @PluginMethod
    public void setToken(PluginCall call) {
        String token = call.getString("token");
        // Blank or whitespace-only tokens are rejected, but a valid token is saved untrimmed,
        // exactly as received.
        if (token == null || token.trim().isEmpty()) {
            call.reject("Token is required");
            return;
        }
        AuthManager.saveToken(getContext(), token);
        call.resolve(new JSObject().put("success", true));
    }

    @PluginMethod
    public void dial(PluginCall call) {
        // All strings under the "phone" alias must be granted, including notifications from
        // Android 13. Otherwise the call is held until phonePermissionCallback.
        if (!phoneGranted()) {
            // Capacitor holds the call and invokes phonePermissionCallback after the user answers
            // the prompt.
            requestPermissionForAlias("phone", call, "phonePermissionCallback");
            return;
        }
        placeCall(call);
    }

    // Alias of dial.
    @PluginMethod
    public void startCall(PluginCall call) { dial(call); }

    @PluginMethod
    public void prepareCallTracking(PluginCall call) {
        if (!phoneGranted()) {
            // Unlike dial, the callback for this path never rejects; it resolves with whether the
            // alias ended up granted.
            requestPermissionForAlias("phone", call, "preparePermissionCallback");
            return;
        }
        call.resolve(new JSObject().put("success", true));
    }

    @PermissionCallback
    private void preparePermissionCallback(PluginCall call) {
        // Resolves with success false when the user denied any permission in the alias.
        call.resolve(new JSObject().put("success", phoneGranted()));
    }

    @PermissionCallback
    private void phonePermissionCallback(PluginCall call) {
        // Permissions are checked again after the prompt because the user may have denied some of
        // them.
        if (phoneGranted()) placeCall(call);
        else call.reject("Phone permission is required to make and track calls");
    }

    // POST_NOTIFICATIONS exists only from Android 13 and is never granted before it, so there the
    // alias counts as granted once its four phone permissions are.
    private boolean phoneGranted() {
        // From Android 13 the Capacitor alias state covers all five strings, notifications
        // included.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return getPermissionState("phone") == PermissionState.GRANTED;
        // Below Android 13 only the four phone permissions are checked, one by one; the first
        // missing one returns false.
        for (String permission : new String[] { Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_CALL_LOG }) {
            if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    // Resolves the lowest stored slot to a subscription id through the active subscriptions, then
    // to the call-capable account whose id equals that id as text. Example: "2,0,1" selects slot
    // 0; if slot 0 holds subscription 3, the account with id "3" is returned. A missing service, a
    // denied permission, a null list or no match returns null.
    private PhoneAccountHandle findRegisteredSimPhoneAccount() {
        // Maps the lowest registered SIM slot to its phone account; null leaves the choice to Android.
        try {
            String csv = getContext().getSharedPreferences("crm_call_settings", Context.MODE_PRIVATE)
                .getString("registered_sim_slots", "");
            if (csv == null || csv.trim().isEmpty()) return null;

            // -1 marks "nothing parsed yet"; stored slots are never negative, so it cannot clash
            // with a real slot.
            int selected = -1;
            for (String part : csv.split(",")) {
                try {
                    int value = Integer.parseInt(part.trim());
                    if (selected == -1 || value < selected) selected = value;
                } catch (NumberFormatException ignored) {}
            }
            if (selected == -1) return null;

            SubscriptionManager subscriptionManager = (SubscriptionManager)
                getContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if (subscriptionManager == null) return null;
            Integer subscriptionId = null;
            try {
                List<SubscriptionInfo> active = subscriptionManager.getActiveSubscriptionInfoList();
                if (active == null) return null;
                for (SubscriptionInfo info : active) {
                    if (info.getSimSlotIndex() == selected) {
                        subscriptionId = info.getSubscriptionId();
                        break;
                    }
                }
            } catch (SecurityException ignored) {
                return null;
            }
            if (subscriptionId == null) return null;

            TelecomManager telecomManager = (TelecomManager) getContext().getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager == null) return null;
            try {
                List<PhoneAccountHandle> accounts = telecomManager.getCallCapablePhoneAccounts();
                if (accounts == null) return null;
                for (PhoneAccountHandle account : accounts) {
                    // Matching relies on the phone account id being the decimal subscription id.
                    if (String.valueOf(subscriptionId).equals(account.getId())) return account;
                }
            } catch (SecurityException ignored) {
                return null;
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private void placeCall(PluginCall call) {
        String number = call.getString("number");
        String attemptId = call.getString("attemptId");
        // Requires 7 to 15 ASCII digits and nothing else, so "5551234" passes but "+15551234567"
        // or "555 1234" is rejected before any session starts.
        if (number == null || !number.matches("\\d{7,15}")) {
            call.reject("A valid numeric phone number is required");
            return;
        }
        // The session starts before dialing so the failure branch has an attempt to persist. Later
        // steps read CallSession.attemptId, the id the session holds after start, rather than the
        // raw argument.
        CallSession.start(getContext(), attemptId, number);
        // "initiated" is sent before the start attempt, so a failed start reports "initiated" and
        // then a final result.
        CallRepository.sendStatus(getContext(), CallSession.attemptId, "initiated");
        PhoneAccountHandle phoneAccount = findRegisteredSimPhoneAccount();
        TelecomManager telecomManager = (TelecomManager)
            getContext().getSystemService(Context.TELECOM_SERVICE);
        // Being the default dialer decides between placing the call through Telecom and sending an
        // ACTION_CALL intent.
        boolean defaultDialer = telecomManager != null
            && getContext().getPackageName().equals(telecomManager.getDefaultDialerPackage());
        try {
            if (defaultDialer) {
                Bundle extras = new Bundle();
                if (phoneAccount != null) {
                    extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccount);
                }
                // As the default dialer the app places the call directly through Telecom.
                telecomManager.placeCall(Uri.parse("tel:" + number), extras);
            } else {
                // ACTION_CALL relies on CALL_PHONE from the "phone" alias. The SIM extra is added
                // only when a registered account was found.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
                if (phoneAccount != null) {
                    intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccount);
                }
                getActivity().startActivity(intent);
            }
        } catch (Exception error) {
            // A start failure is recorded as "network_error" with duration 0 and the exception's
            // simple class name. The session is then persisted as "failed" before rejecting.
            CallRepository.sendFinalResult(getContext(), CallSession.attemptId,
                "network_error", 0L, error.getClass().getSimpleName());
            CallSession.persist(getContext(), "failed", 0L);
            call.reject("Phone app could not start the call. Check Phone permission and default SIM settings.", error);
            return;
        }
        // Returns the session's attempt id so the web app can later match it in getCallState and
        // acknowledgeOutcome.
        call.resolve(new JSObject().put("success", true).put("number", number).put("attemptId", CallSession.attemptId));
    }

    @PluginMethod
    public synchronized void getCallState(PluginCall call) {
        SharedPreferences p = CallSession.preferences(getContext());
        JSObject result = new JSObject();
        result.put("attemptId", p.getString("attempt_id", ""));
        result.put("number", p.getString("phone_number", ""));
        result.put("direction", p.getString("direction", "outgoing"));
        result.put("simSlot", p.getInt("sim_slot", -1));
        result.put("state", p.getString("last_state", ""));
        result.put("duration", p.getLong("duration", 0L));
        result.put("pending", p.getBoolean("pending_result", false));
        call.resolve(result);
    }

    @PluginMethod
    public synchronized void acknowledgeOutcome(PluginCall call) {
        // Clears the pending result when no attempt id is given or it matches the stored one.
        String expectedAttemptId = call.getString("attemptId", "");
        SharedPreferences p = CallSession.preferences(getContext());
        // Example: stored "a1" with given "a2" clears nothing, yet still resolves. An empty or
        // omitted id clears whatever is stored.
        if (expectedAttemptId.isEmpty() || expectedAttemptId.equals(p.getString("attempt_id", "")))
            p.edit().putBoolean("pending_result", false).putString("attempt_id", "").commit();
        call.resolve();
    }

    @PluginMethod
    public void getSyncStatus(PluginCall call) {
        CallSyncQueue queue = CallSyncQueue.get(getContext());
        // lastSyncAt of 0 means no sync time has been recorded.
        long lastSyncAt = getContext().getSharedPreferences("crm_sync_health", Context.MODE_PRIVATE)
            .getLong("last_sync_at", 0L);
        call.resolve(new JSObject().put("pending", queue.count())
            .put("oldestPendingAt", queue.oldest())
            .put("lastSyncAt", lastSyncAt));
    }

    @PluginMethod
    public void syncNow(PluginCall call) {
        // Only schedules the sync; the pending count read right after may still include the items
        // being sent.
        CallSyncWorker.syncNow(getContext());
        call.resolve(new JSObject().put("queued", true).put("pending", CallSyncQueue.get(getContext()).count()));
    }

    @PluginMethod
    public void reconcileDay(PluginCall call) {
        // Scans the call log for recoverable calls, then counts today's calls, then schedules a
        // sync, so recovered items are included in that sync.
        int localRecovered = CallLogReconciler.scan(getContext());
        int phoneToday = CallLogReconciler.countToday(getContext());
        CallSyncWorker.syncNow(getContext());
        call.resolve(new JSObject()
            .put("success", true)
            .put("recovered", localRecovered)
            .put("phoneToday", Math.max(0, phoneToday))
            .put("pending", CallSyncQueue.get(getContext()).count()));
    }

    @PluginMethod
    public void getDeviceHealth(PluginCall call) {
        TelecomManager telecomManager = (TelecomManager)
            getContext().getSystemService(Context.TELECOM_SERVICE);
        PowerManager powerManager = (PowerManager)
            getContext().getSystemService(Context.POWER_SERVICE);
        String simSlots = getContext().getSharedPreferences("crm_call_settings", Context.MODE_PRIVATE)
            .getString("registered_sim_slots", "");
        // phonePermission checks only READ_PHONE_STATE. registeredSim is true for any non-empty
        // stored slot list.
        call.resolve(new JSObject()
            .put("callLogPermission", ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED)
            .put("phonePermission", ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            .put("defaultDialer", telecomManager != null && getContext().getPackageName().equals(telecomManager.getDefaultDialerPackage()))
            .put("batteryUnrestricted", powerManager != null && powerManager.isIgnoringBatteryOptimizations(getContext().getPackageName()))
            .put("registeredSim", simSlots != null && !simSlots.isEmpty()));
    }

    @PluginMethod
    public void exitApp(PluginCall call) {
        // Finishes the hosting activity, then resolves the pending call.
        getActivity().finish();
        call.resolve();
    }

    @PluginMethod
    public void getAppInfo(PluginCall call) {
        // A lookup failure, such as the package info being unavailable, rejects with the error
        // attached.
        try {
            PackageInfo info = getContext()
                .getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0);
            call.resolve(new JSObject()
                .put("version", info.versionName)
                .put("versionCode", info.getLongVersionCode()));
        } catch (Exception error) {
            call.reject("Unable to read app version", error);
        }
    }

    @PluginMethod
    public void openUpdate(PluginCall call) {
        String url = call.getString("url");
        if (url == null || !url.startsWith("https://")) {
            call.reject("A secure update URL is required");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets the view intent start from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        call.resolve();
    }
}
