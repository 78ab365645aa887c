// Stand-in for the Capacitor bridge (the program that loads this plugin): see Bridge.java beside it.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** A plain activity that creates the bridge with the plugins registered before onCreate. */
public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();
    private Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Capacitor's BridgeActivity, an AppCompatActivity, builds its bridge through
        // Bridge.Builder, while this stub calls a constructor directly.
        bridge = new Bridge(this, initialPlugins);
    }

    public void registerPlugin(Class<? extends Plugin> plugin) {
        initialPlugins.add(plugin);
    }

    public Bridge getBridge() {
        return bridge;
    }
}
