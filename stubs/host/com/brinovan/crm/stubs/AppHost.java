/*
 * The host's side of the app under Robolectric, the Android host here: what a phone does when the
 * app starts and while it runs (a validated network, WorkManager's startup provider, the call log,
 * SIMs, the dialer role, permissions, phone-state broadcasts), with the CRM API stand-in on
 * loopback. Shared by the start (AppStart) and the tests.
 */
package com.brinovan.crm.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.CallLog;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.brinovan.crm.MainActivity;
import com.brinovan.crm.core.CallSession;
import com.brinovan.crm.network.CallSyncQueue;
import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class AppHost implements AutoCloseable {
    /** The runtime permissions of the manifest, prefix left off. */
    public static final String[] PHONE_PERMISSIONS =
        {"CALL_PHONE", "READ_PHONE_STATE", "READ_PHONE_NUMBERS", "READ_CALL_LOG", "POST_NOTIFICATIONS"};

    public final Application app = RuntimeEnvironment.getApplication();
    public final CrmApiServer crm = new CrmApiServer();
    public final MainActivity activity;
    private final List<SubscriptionInfo> sims = new ArrayList<>();

    public AppHost() throws Exception {
        // Singletons outlive one Robolectric application: start from a clean state.
        clearStatic(AppInitializer.class, "sInstance");
        clearStatic(WorkManagerImpl.class, "sDefaultInstance");
        clearStatic(WorkManagerImpl.class, "sDelegatedInstance");
        clearStatic(CallSyncQueue.class, "instance");
        CallSession.clear(app);
        System.setProperty("crm.api.url", crm.baseUrl());

        // A phone's network is validated; WorkManager's CONNECTED constraint needs it.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        // Android creates the manifest's providers before the app's first activity.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.brinovan.crm.androidx-startup");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_DIALER);
    }

    private static void clearStatic(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The web app's call to CallPlugin through the bridge. */
    public PluginCall call(String method, JSONObject data) throws Exception {
        return activity.getBridge().call("CallPlugin", method, data);
    }

    /** The user grants these permissions (prefix left off); the others stay denied. */
    public void grant(String... names) {
        for (String name : PHONE_PERMISSIONS) shadowOf(app).denyPermissions("android.permission." + name);
        for (String name : names) shadowOf(app).grantPermissions("android.permission." + name);
    }

    /** An active SIM and its call-capable phone account (account id = subscription id). */
    public void addSim(int slot, int subscription) {
        sims.add(SubscriptionInfoBuilder.newBuilder().setId(subscription).setSimSlotIndex(slot).buildSubscriptionInfo());
        shadowOf(activity.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(sims);
        TelecomManager telecom = activity.getSystemService(TelecomManager.class);
        PhoneAccountHandle handle = new PhoneAccountHandle(
            new ComponentName("com.android.phone", "TelephonyConnectionService"), String.valueOf(subscription));
        telecom.registerPhoneAccount(PhoneAccount.builder(handle, "SIM " + slot)
            .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).build());
        shadowOf(telecom).enablePhoneAccount(handle, true);
    }

    /** The app holds the dialer role and is the default phone app, or neither. */
    public void dialer(boolean held) {
        RoleManager roles = activity.getSystemService(RoleManager.class);
        if (held) shadowOf(roles).addHeldRole(RoleManager.ROLE_DIALER);
        else shadowOf(roles).removeHeldRole(RoleManager.ROLE_DIALER);
        shadowOf(activity.getSystemService(TelecomManager.class)).setDefaultDialerPackage(held ? app.getPackageName() : null);
    }

    /** A row in the phone's call log, dated now. */
    public void callLog(String number, int type, long duration, String account) {
        ContentValues row = new ContentValues();
        row.put(CallLog.Calls.NUMBER, number);
        row.put(CallLog.Calls.TYPE, type);
        row.put(CallLog.Calls.DURATION, duration);
        row.put(CallLog.Calls.DATE, System.currentTimeMillis());
        row.put(CallLog.Calls.PHONE_ACCOUNT_ID, account);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, row);
    }

    /** The phone-state broadcast; number and slot only where not null. */
    public void phone(String state, String number, Integer slot) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null) intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        if (slot != null) intent.putExtra("slot", slot.intValue());
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's background work run, until the condition holds or the time is up. */
    public boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() >= deadline) return false;
            Thread.sleep(25);
        }
    }

    public List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Override
    public void close() {
        WorkManager.getInstance(app).cancelAllWork();
        crm.close();
    }
}
