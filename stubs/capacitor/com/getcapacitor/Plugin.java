// Stand-in for the Capacitor bridge (the program that loads this plugin): see Bridge.java beside it.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.Method;

/** Base class of a plugin: its context, and the permissions of its aliases. */
public class Plugin {
    private Bridge bridge;

    void load(Bridge bridge) {
        this.bridge = bridge;
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    /** GRANTED when every permission of the alias is granted to the app, else PROMPT. */
    public PermissionState getPermissionState(String alias) {
        CapacitorPlugin plugin = getClass().getAnnotation(CapacitorPlugin.class);
        for (Permission permission : plugin.permissions()) {
            if (!permission.alias().equals(alias)) continue;
            for (String name : permission.strings()) {
                if (getContext().checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) {
                    return PermissionState.PROMPT;
                }
            }
        }
        // An alias not declared in @CapacitorPlugin gives GRANTED here and null in Capacitor, and
        // DENIED is never returned.
        return PermissionState.GRANTED;
    }

    /**
     * Asks for the alias's permissions. The device answers with the grants it holds, so the
     * named @PermissionCallback method gets the call at once.
     */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        try {
            // The alias is ignored and nothing is asked: the callback runs at once, while
            // Capacitor calls it after the user answers.
            Method callback = getClass().getDeclaredMethod(callbackName, PluginCall.class);
            if (!callback.isAnnotationPresent(PermissionCallback.class)) {
                throw new NoSuchMethodException(callbackName + " is not a @PermissionCallback");
            }
            callback.setAccessible(true);
            callback.invoke(this, call);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }
}
