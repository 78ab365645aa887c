/*
 * Starts the app: it registers CallPlugin before super.onCreate builds the Capacitor bridge, so
 * the plugin is loaded with it, and then schedules the background call sync.
 */
package com.brinovan.crm;

import android.os.Bundle;

import com.brinovan.crm.network.CallSyncWorker;
import com.brinovan.crm.plugins.CallPlugin;
import com.getcapacitor.BridgeActivity;

/**
 * The app's start: loads CallPlugin into the Capacitor bridge and schedules the periodic sync.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(CallPlugin.class);
        super.onCreate(savedInstanceState);
        CallSyncWorker.schedule(this);
    }
}
