/*
 * Stand-in for the Capacitor bridge, the program that loads this plugin. The real Android runtime
 * needs a WebView running the CRM web app and a Gradle resource merge, neither of which runs
 * here. This one keeps the plugins registered with BridgeActivity and dispatches a web app's call
 * to the @PluginMethod of that name, synchronously, on the caller's thread.
 */
package com.getcapacitor;

import android.app.Activity;

import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private final Activity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.load(this);
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Unable to load plugin " + pluginClass.getName(), error);
            }
        }
    }

    public Activity getActivity() {
        return activity;
    }

    /** The web app's call: plugin name, method name and the call's JSON data (null for none). */
    public PluginCall call(String pluginName, String methodName, JSONObject data) throws JSONException {
        PluginCall call = new PluginCall(new JSObject(data == null ? "{}" : data.toString()));
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("\"" + pluginName + "\" plugin is not implemented on android");
            return call;
        }
        try {
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
            method.invoke(plugin, call);
        } catch (NoSuchMethodException error) {
            call.reject("\"" + pluginName + "." + methodName + "()\" is not implemented on android");
        } catch (IllegalAccessException | InvocationTargetException error) {
            Throwable cause = error.getCause() == null ? error : error.getCause();
            call.reject(String.valueOf(cause.getMessage()));
        }
        return call;
    }
}
