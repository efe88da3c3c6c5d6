/*
 * Capacitor host activity that registers the two native plugins before super.onCreate, which
 * builds the bridge that exposes them.
 */
package com.demo.cemeteryupdate;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(OfflineImageryPlugin.class);
        registerPlugin(RtkPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
