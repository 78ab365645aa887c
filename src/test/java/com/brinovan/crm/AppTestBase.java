package com.brinovan.crm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.brinovan.crm.stubs.AppHost;
import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Starts the app as a phone does and calls CallPlugin through the bridge, as the web app does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected AppHost host;

    @Before
    public void startApp() throws Exception {
        host = new AppHost();
    }

    @After
    public void stopApp() {
        host.close();
    }

    protected PluginCall call(String method, Object... keyValues) {
        try {
            JSONObject data = new JSONObject();
            // The arguments alternate key and value. For example, call("dial", "number", "555",
            // "attemptId", "a1") sends {"number":"555","attemptId":"a1"}. An odd count or a
            // non-String key throws, which surfaces as an AssertionError.
            for (int i = 0; i < keyValues.length; i += 2) data.put((String) keyValues[i], keyValues[i + 1]);
            return host.call(method, data);
        } catch (Exception e) {
            // Checked exceptions become AssertionErrors, so test methods fail rather than declare
            // them.
            throw new AssertionError(e);
        }
    }

    protected JSONObject resolve(String method, Object... keyValues) {
        PluginCall call = call(method, keyValues);
        // Resolve and reject exclude each other, so both are asserted to catch a call that did
        // neither or both.
        assertNull(call.getRejectMessage());
        assertNotNull(call.getResolved());
        return call.getResolved();
    }

    protected String reject(String method, Object... keyValues) {
        PluginCall call = call(method, keyValues);
        assertNull(call.getResolved());
        assertNotNull(call.getRejectMessage());
        return call.getRejectMessage();
    }

    /**
     * The statuses the CRM stand-in took on update-call for one attempt, each once, in order of
     * first arrival: sync runs that overlap may send an event twice, under one client_event_id.
     */
    protected List<String> statuses(String attemptId) {
        // The LinkedHashSet drops repeats but keeps first-arrival order. For example, initiated,
        // dialing, initiated gives [initiated, dialing].
        Set<String> out = new LinkedHashSet<>();
        for (JSONObject body : bodies("/call-center/update-call")) {
            if (attemptId.equals(body.optString("attempt_id"))) out.add(body.optString("status"));
        }
        return new ArrayList<>(out);
    }

    protected List<JSONObject> bodies(String path) {
        try {
            return host.crm.bodies(path);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
