package com.brinovan.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.CallLog;
import android.telephony.TelephonyManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.brinovan.crm.network.CallSyncQueue;
import com.brinovan.crm.stubs.AppHost;
import com.brinovan.crm.stubs.CrmApiServer;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class CallSyncTest extends AppTestBase {
    @Test
    public void queuedEventsWaitForATokenThenReachTheCrmOldestFirst() throws Exception {
        host.grant(AppHost.PHONE_PERMISSIONS);
        resolve("dial", "number", "5551234567", "attemptId", "a1");
        // OFFHOOK after the dial queues a second event, so two events wait: initiated and dialing.
        host.phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null, null);

        // Without a token the health report is refused: the work is retried, the events stay queued.
        assertTrue(host.await(() -> nowRunAttempts() >= 1, 10000));
        JSONObject waiting = resolve("getSyncStatus");
        assertEquals(2, waiting.getInt("pending"));
        assertTrue(waiting.getLong("oldestPendingAt") > 0);
        assertEquals(0, waiting.getLong("lastSyncAt"));
        assertTrue(host.crm.requests().isEmpty());

        resolve("setToken", "token", "tok");
        // This call-log row is picked up during the sync and goes out as an observed-call after
        // the queued events.
        host.callLog("5557654321", CallLog.Calls.INCOMING_TYPE, 9, "3");
        assertTrue(resolve("syncNow").getBoolean("queued"));
        assertTrue(host.await(() -> host.crm.requests().size() >= 5, 10000));
        List<String> sent = new ArrayList<>();
        for (CrmApiServer.Request request : host.crm.requests()) {
            JSONObject body = new JSONObject(request.body);
            // Bodies without a status are labelled by their reconciled value. The observed-call
            // body has neither field, so it shows "null".
            sent.add(request.path + " " + body.optString("status", String.valueOf(body.opt("reconciled"))));
            if (!request.path.endsWith("sync-health")) assertFalse(body.getString("client_event_id").isEmpty());
        }
        // The expected order is a health report with reconciled false, the queued events oldest
        // first, the recovered call-log row, and finally a health report with reconciled true.
        assertEquals(List.of("/call-center/sync-health false", "/call-center/update-call initiated",
            "/call-center/update-call dialing", "/call-center/observed-call null", "/call-center/sync-health true"), sent);
        // lastSyncAt is set after the sends finish, so the test polls for it. After that the queue
        // is empty, and oldestPendingAt is back to 0.
        assertTrue(host.await(() -> resolve("getSyncStatus").optLong("lastSyncAt") > 0, 5000));
        assertEquals(0, resolve("getSyncStatus").getInt("pending"));
        assertEquals(0, resolve("getSyncStatus").getLong("oldestPendingAt"));
    }

    @Test
    public void reconcileDayQueuesEachCallLogRowOnce() throws Exception {
        host.grant(AppHost.PHONE_PERMISSIONS);
        host.callLog("5551112222", CallLog.Calls.OUTGOING_TYPE, 20, "3");
        host.callLog("5553334444", CallLog.Calls.MISSED_TYPE, 0, "3");
        JSONObject first = resolve("reconcileDay");
        // recovered counts only newly queued rows, while phoneToday counts every row dated today.
        // The second scan therefore gives 0 and 2.
        assertEquals(2, first.getInt("recovered"));
        assertEquals(2, first.getInt("phoneToday"));
        assertEquals(2, first.getInt("pending"));
        JSONObject second = resolve("reconcileDay");
        assertEquals(0, second.getInt("recovered"));
        assertEquals(2, second.getInt("phoneToday"));

        host.grant("CALL_PHONE");
        host.callLog("5555556666", CallLog.Calls.INCOMING_TYPE, 5, "3");
        // After this grant the call log can't be read, so both counts come back as 0 even though a
        // new row was added.
        JSONObject denied = resolve("reconcileDay");
        assertEquals(0, denied.getInt("recovered"));
        assertEquals(0, denied.getInt("phoneToday"));
    }

    @Test
    public void aRowThatKeepsFailingIsDroppedSoLaterEventsGoOut() throws Exception {
        host.grant(AppHost.PHONE_PERMISSIONS);
        resolve("setToken", "token", "tok");
        // A row whose body is not JSON is queued ahead of a1's events. a1's initiated event can
        // arrive only once that row stops blocking the queue.
        CallSyncQueue.get(host.app).enqueue("a0", "/call-center/update-call", "not json");
        resolve("dial", "number", "5551234567", "attemptId", "a1");
        // Each round waits for a retry or for the event, then triggers syncNow again, with at most
        // 10 rounds.
        for (int run = 0; run < 10 && !statuses("a1").contains("initiated"); run++) {
            assertTrue(host.await(() -> nowRunAttempts() >= 1 || statuses("a1").contains("initiated"), 10000));
            resolve("syncNow");
        }
        assertTrue(host.await(() -> statuses("a1").contains("initiated"), 10000));
        assertTrue(host.await(() -> resolve("getSyncStatus").optInt("pending", -1) == 0, 10000));
    }

    private int nowRunAttempts() {
        try {
            List<WorkInfo> infos = WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("leadpro-call-sync-now").get();
            // The helper returns 0 unless the sync-now work is ENQUEUED, that is, waiting for a
            // retry. In that case it returns the work's run attempt count.
            return infos.isEmpty() || infos.get(0).getState() != WorkInfo.State.ENQUEUED ? 0 : infos.get(0).getRunAttemptCount();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
