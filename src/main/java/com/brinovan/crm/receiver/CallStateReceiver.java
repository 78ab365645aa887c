/*
 * Tracks the phone-state broadcast for CRM call attempts, unless this app is the default dialer. A
 * ringing broadcast with no attempt open starts an incoming session through CallSession, but only
 * for a SIM slot listed as registered or one that cannot be read. Ringing and off-hook updates are
 * persisted, and some are reported to CallRepository. On IDLE a background thread polls the system
 * call log for the real number, duration and SIM, then writes one final state and, for outgoing
 * calls, reports it. The "last_state" preference is shared with CallSession so that a repeated
 * IDLE is not finalized twice.
 */
package com.brinovan.crm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.brinovan.crm.core.CallSession;
import com.brinovan.crm.network.CallRepository;

public class CallStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);

        if (telecomManager != null && context.getPackageName().equals(telecomManager.getDefaultDialerPackage())) {
            // Nothing to do here while this app is the default dialer.
            return;
        }

        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        if (state == null) return;

        // CallSession fields are static, so they are reloaded from storage on every broadcast; the
        // receiver may run in a fresh process.
        CallSession.load(context);

        // A ringing broadcast with no attempt open is treated as a new incoming call; an open
        // attempt means this is an outgoing call or one already being tracked.
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state) && (CallSession.attemptId == null || CallSession.attemptId.trim().isEmpty())) {
            int incomingSlot = readSimSlot(intent);
            // A slot of -1 (unreadable) is let through here; registration is checked again on IDLE
            // once the call log may supply the slot.
            if (incomingSlot >= 0 && !isRegisteredSim(context, incomingSlot)) {
                Log.d("CRM_CALL", "Ignoring incoming call from unregistered SIM slot");
                return;
            }

            String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            CallSession.startIncoming(context, incomingNumber, incomingSlot);
            if (incomingSlot >= 0) {
                // The CRM lookup notification is shown only when the slot was read from the
                // broadcast.
                IncomingCallNotifier.lookupAndNotify(context, incomingNumber);
            }
        }

        // Any state arriving with no open attempt, such as IDLE after an ignored call, is dropped
        // here.
        if (CallSession.attemptId == null || CallSession.attemptId.trim().isEmpty()) return;

        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            CallSession.persist(context, "ringing", 0);
            CallRepository.sendStatus(context, CallSession.attemptId, "ringing");
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            // OFFHOOK can be delivered more than once per call; the connected flag makes only the
            // first one record connectTime and report.
            if (!CallSession.connected) {
                CallSession.connected = true;
                CallSession.connectTime = System.currentTimeMillis();
                CallSession.persist(context, "offhook", 0);

                Log.d("CRM_CALL", "CONNECTED attempt=" + CallSession.attemptId +
                        " number=" + CallSession.phoneNumber);

                if (!"incoming".equals(CallSession.direction)) {
                    CallRepository.sendStatus(context, CallSession.attemptId, "dialing");
                }
            }
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            String savedState = CallSession.preferences(context).getString("last_state", "");

            // These are the final states written further down, and "finalizing" while a worker is
            // still reading the call log, so a repeated IDLE sends nothing again.
            if ("finalizing".equals(savedState) || "ended".equals(savedState) || "failed".equals(savedState) || "incoming_ended".equals(savedState) || "incoming_missed".equals(savedState)) {
                return;
            }

            // commit() writes synchronously, so an IDLE broadcast arriving right after this one
            // already reads "finalizing" and stops at the check above.
            CallSession.preferences(context).edit().putString("last_state", "finalizing").commit();

            // goAsync keeps the broadcast alive past onReceive until pendingResult.finish() runs
            // in the finally block, which covers the early return for unregistered SIMs.
            final PendingResult pendingResult = goAsync();
            // Copied before the thread starts because CallSession fields can be changed or cleared
            // while the log is polled.
            final String attemptId = CallSession.attemptId;
            final String dialedNumber = CallSession.phoneNumber;

            new Thread(() -> {
                try {
                    boolean incoming = "incoming".equals(CallSession.direction);

                    CallLogResult logResult = new CallLogResult(dialedNumber, 0);
                    // The call log is written shortly after IDLE, so it is polled up to 15 times:
                    // 1200 ms first, then 800 ms each, at most 12.4 s in all. If nothing matches,
                    // the duration stays 0 and the call counts as unanswered.
                    for (int attempt = 0; attempt < 15; attempt++) {
                        Thread.sleep(attempt == 0 ? 1200 : 800);
                        logResult = readActualCall(context, dialedNumber, CallSession.startTime, incoming);
                        if (logResult.found) break;
                    }

                    long callLogDuration = logResult.duration;

                    if (incoming && logResult.number != null && !logResult.number.isEmpty()) {
                        CallSession.phoneNumber = logResult.number;
                    }

                    if (incoming && CallSession.simSlot < 0 && logResult.simSlot >= 0) {
                        CallSession.simSlot = logResult.simSlot;
                    }

                    // This also discards an incoming call whose slot is still -1, because
                    // isRegisteredSim rejects negative slots.
                    if (incoming && !isRegisteredSim(context, CallSession.simSlot)) {
                        Log.d("CRM_CALL", "Discarding final incoming call from unregistered/unresolved SIM");
                        CallSession.clear(context);
                        return;
                    }

                    CallSession.endTime = System.currentTimeMillis();

                    // Only a call-log duration above zero counts as answered; being off-hook alone
                    // is not enough.
                    if (callLogDuration > 0) {
                        if (!incoming) {
                            CallRepository.sendCompleted(context, attemptId, callLogDuration);
                        }
                        CallSession.persist(context, incoming ? "incoming_ended" : "ended", callLogDuration);

                        Log.d("CRM_CALL", "ANSWERED attempt=" + attemptId +
                                " actual_duration=" + callLogDuration);
                    } else {
                        if (!incoming) {
                            CallRepository.sendStatus(context, attemptId, "not_connected");
                        }
                        CallSession.persist(context, incoming ? "incoming_missed" : "failed", 0);

                        Log.d("CRM_CALL", "NO_ANSWER attempt=" + attemptId);
                    }
                } catch (Exception e) {
                    Log.e("CRM_CALL", "Unable to read final call result", e);

                    // On any exception the local state becomes "failed" even for an incoming call,
                    // and the server is told "failed".
                    CallRepository.sendStatus(context, attemptId, "failed");
                    CallSession.persist(context, "failed", 0);
                } finally {
                    pendingResult.finish();
                }
            }).start();
        }
    }

    // Checks the slot extras first, then falls back to the subscription id extras.
    private int readSimSlot(Intent intent) {
        // Each inner getIntExtra is the default of the outer one, so the first key present wins,
        // in the order slot, slot_id, simSlot, simId, phone, phone_id.
        int slot = intent.getIntExtra("slot",
                intent.getIntExtra("slot_id",
                intent.getIntExtra("simSlot",
                intent.getIntExtra("simId",
                intent.getIntExtra("phone",
                intent.getIntExtra("phone_id", -1))))));
        // Only 0 to 4 is accepted as a slot index; other values fall through to the subscription
        // id extras.
        if (slot >= 0 && slot <= 4) return slot;

        int sub = intent.getIntExtra("subscription",
                intent.getIntExtra("subscription_id",
                intent.getIntExtra("subId",
                intent.getIntExtra("sub_id", -1))));
        if (sub >= 0) {
            slot = SubscriptionManager.getSlotIndex(sub);
            if (slot >= 0) return slot;
        }

        return -1;
    }

    private boolean isRegisteredSim(Context context, int simSlot) {
        String slots = context.getSharedPreferences("crm_call_settings", Context.MODE_PRIVATE)
                .getString("registered_sim_slots", "");
        // Commas are added on both sides so that whole entries are matched: with "0,11", slot 1
        // looks for ",1," in ",0,11," and fails. Slot 11 matches.
        return !slots.isEmpty() && simSlot >= 0 && ("," + slots + ",").contains("," + simSlot + ",");
    }

    private CallLogResult readActualCall(Context context, String fallbackNumber, long callStartTime, boolean incoming) {
        // Only rows of the right direction whose date is at most 60 s before the session start are
        // read, newest first, so the first match is the latest call.
        String selection = incoming
                ? CallLog.Calls.TYPE + " IN (?,?) AND " + CallLog.Calls.DATE + " >= ?"
                : CallLog.Calls.TYPE + " = ? AND " + CallLog.Calls.DATE + " >= ?";

        String[] args = incoming
                ? new String[]{
                String.valueOf(CallLog.Calls.INCOMING_TYPE),
                String.valueOf(CallLog.Calls.MISSED_TYPE),
                String.valueOf(Math.max(0, callStartTime - 60000))
        }
                : new String[]{
                String.valueOf(CallLog.Calls.OUTGOING_TYPE),
                String.valueOf(Math.max(0, callStartTime - 60000))
        };

        try (Cursor cursor = context.getContentResolver().query(
                CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.NUMBER, CallLog.Calls.DURATION, CallLog.Calls.DATE, CallLog.Calls.TYPE, CallLog.Calls.PHONE_ACCOUNT_ID},
                selection,
                args,
                CallLog.Calls.DATE + " DESC"
        )) {
            if (cursor == null) return new CallLogResult(fallbackNumber, 0);

            // Numbers are compared as digits only, and a match is a suffix either way. For
            // example, fallback "+1 555-010-2000" becomes "15550102000" and matches a log entry of
            // "5550102000". An empty fallback takes the newest row, and a row with no digits
            // matches any fallback.
            String normalizedFallback = fallbackNumber == null ? "" : fallbackNumber.replaceAll("\\D", "");

            while (cursor.moveToNext()) {
                String number = cursor.getString(0);
                String normalizedLog = number == null ? "" : number.replaceAll("\\D", "");

                if (normalizedFallback.isEmpty() || normalizedFallback.endsWith(normalizedLog) || normalizedLog.endsWith(normalizedFallback)) {
                    long duration = cursor.getLong(1);
                    int callSimSlot = resolveSlotFromPhoneAccount(cursor.getString(4));
                    // The returned number is the digit-only form from the log, and a negative
                    // duration is clamped to 0.
                    return new CallLogResult(normalizedLog, Math.max(0, duration), true, callSimSlot);
                }
            }
        }

        return new CallLogResult(fallbackNumber, 0);
    }

    private int resolveSlotFromPhoneAccount(String phoneAccountId) {
        if (phoneAccountId == null || phoneAccountId.trim().isEmpty()) return -1;

        try {
            // The account id is read as a subscription id after stripping everything but digits
            // and minus signs. If no slot is mapped to it, a value from 0 to 4 is taken as the
            // slot itself. Text with no digits fails to parse and yields -1.
            int id = Integer.parseInt(phoneAccountId.replaceAll("[^0-9-]", ""));
            int slot = SubscriptionManager.getSlotIndex(id);
            if (slot >= 0) return slot;
            if (id >= 0 && id <= 4) return id;
        } catch (Exception ignored) {
        }

        return -1;
    }

    /**
     * Holds the result of one call-log read. found is true only when a row matched; otherwise the
     * number is the fallback and the duration 0.
     */
    private static class CallLogResult {
        final String number;
        final long duration;
        final boolean found;
        final int simSlot;

        CallLogResult(String number, long duration) {
            this(number, duration, false, -1);
        }

        CallLogResult(String number, long duration, boolean found) {
            this(number, duration, found, -1);
        }

        CallLogResult(String number, long duration, boolean found, int simSlot) {
            // A null number becomes "", so callers only need to check for empty.
            this.number = number == null ? "" : number;
            this.duration = duration;
            this.found = found;
            this.simSlot = simSlot;
        }
    }
}
