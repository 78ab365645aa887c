/*
 * Background job that reports device health, reconciles the call log, then drains the persistent
 * queue to the server. Each run posts a health report first; if that fails, the run retries and
 * sends nothing. Then CallLogReconciler.scan runs and up to 100 rows are posted in id order. After
 * that, a second report with reconciled=true and a last_sync_at timestamp mark a fully successful
 * run. Both the one-shot and the periodic job need a network connection.
 */
package com.brinovan.crm.network;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.telecom.TelecomManager;

import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class CallSyncWorker extends Worker {
    /**
     * Separate unique names let the periodic job and the one-shot job be tracked on their own, so
     * neither replaces the other.
     */
    private static final String PERIODIC = "leadpro-call-sync-periodic", NOW = "leadpro-call-sync-now";
    public CallSyncWorker(Context context,WorkerParameters parameters){super(context,parameters);}
    @Override public Result doWork(){
        Context app=getApplicationContext(); CallSyncQueue queue=CallSyncQueue.get(app);
        // Without a successful health report the queue is not drained; the work is retried.
        if(!sendHealth(app,queue,false)) return Result.retry();
        // Reconciliation runs before the queue is read, so anything it enqueues can go out in this
        // same run.
        CallLogReconciler.scan(app);
        // Items go out oldest first, at most 100 per run. The first failure records its error and
        // retries the whole work, so later items wait behind it until the queue drops a row that
        // keeps failing. client_event_id is the row's fixed event id, so a resend carries the same
        // id as the first send.
        for(CallSyncQueue.Item item:queue.pending(100)) try { JSONObject payload=new JSONObject(item.payload); payload.put("client_event_id",item.eventId); if(ApiClient.postBlocking(getApplicationContext(),item.endpoint,payload)) queue.synced(item); else { queue.failed(item.id,"HTTP failure"); return Result.retry(); } } catch(Exception e){queue.failed(item.id,e.toString());return Result.retry();}
        // The second report's result is ignored. last_sync_at is written only when every fetched
        // item was sent. Rows beyond the first 100 wait for the next run.
        sendHealth(app,queue,true); getApplicationContext().getSharedPreferences("crm_sync_health",Context.MODE_PRIVATE).edit().putLong("last_sync_at",System.currentTimeMillis()).apply(); return Result.success();
    }
    /**
     * Any exception, such as a failed package lookup, becomes false, which makes doWork retry.
     * phone_today_calls is floored at 0, so a negative count is reported as 0.
     */
    private boolean sendHealth(Context app,CallSyncQueue queue,boolean reconciled){
        try{JSONObject diagnostic=new JSONObject(); diagnostic.put("pending_calls",queue.count()); diagnostic.put("device_id",Settings.Secure.getString(app.getContentResolver(),Settings.Secure.ANDROID_ID)); diagnostic.put("app_version",app.getPackageManager().getPackageInfo(app.getPackageName(),0).versionName); diagnostic.put("call_log_permission",ContextCompat.checkSelfPermission(app,Manifest.permission.READ_CALL_LOG)==PackageManager.PERMISSION_GRANTED); diagnostic.put("phone_permission",ContextCompat.checkSelfPermission(app,Manifest.permission.READ_PHONE_STATE)==PackageManager.PERMISSION_GRANTED); TelecomManager tm=(TelecomManager)app.getSystemService(Context.TELECOM_SERVICE); diagnostic.put("default_dialer",tm!=null&&app.getPackageName().equals(tm.getDefaultDialerPackage())); PowerManager pm=(PowerManager)app.getSystemService(Context.POWER_SERVICE); diagnostic.put("battery_unrestricted",pm!=null&&pm.isIgnoringBatteryOptimizations(app.getPackageName())); diagnostic.put("phone_today_calls",Math.max(0,CallLogReconciler.countToday(app)));diagnostic.put("reconciled",reconciled); return ApiClient.postBlocking(app,"/call-center/sync-health",diagnostic);}catch(Exception e){return false;}
    }
    private static Constraints constraints(){return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();}
    /**
     * REPLACE cancels any pending or running one-shot job and enqueues a fresh one. Rapid calls
     * from durable therefore collapse into one run.
     */
    public static void syncNow(Context c){WorkManager.getInstance(c).enqueueUniqueWork(NOW,ExistingWorkPolicy.REPLACE,new OneTimeWorkRequest.Builder(CallSyncWorker.class).setConstraints(constraints()).build());}
    /**
     * KEEP leaves an existing periodic schedule in place, so calling this again does not reset its
     * 15-minute interval. It then also starts an immediate sync.
     */
    public static void schedule(Context c){WorkManager.getInstance(c).enqueueUniquePeriodicWork(PERIODIC,ExistingPeriodicWorkPolicy.KEEP,new PeriodicWorkRequest.Builder(CallSyncWorker.class,15,TimeUnit.MINUTES).setConstraints(constraints()).build());syncNow(c);}
}
