// Stand-in for the Capacitor bridge (the program that loads this plugin): see Bridge.java beside it.
package com.getcapacitor;

import org.json.JSONArray;

/** One call of the web app to a plugin method: its data, and what the plugin answered. */
public class PluginCall {
    private final JSObject data;
    private JSObject resolved;
    private String rejectMessage;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public JSArray getArray(String name) {
        JSONArray array = data.optJSONArray(name);
        if (array == null) return null;
        JSArray copy = new JSArray();
        for (int i = 0; i < array.length(); i++) copy.put(array.opt(i));
        return copy;
    }

    public void resolve(JSObject result) {
        // This only records the result for getResolved, while Capacitor's PluginCall sends it back
        // to the web app.
        resolved = result;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void reject(String message) {
        rejectMessage = message;
    }

    public void reject(String message, Exception error) {
        // The exception is dropped.
        reject(message);
    }

    /** The resolved result, or null while the call is not resolved. */
    public JSObject getResolved() {
        return resolved;
    }

    /** The reject message, or null while the call is not rejected. */
    public String getRejectMessage() {
        return rejectMessage;
    }
}
