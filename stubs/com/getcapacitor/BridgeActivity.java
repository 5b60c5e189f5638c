/*
 * Stand-in for Capacitor's BridgeActivity, which is not served here: an Activity that creates the
 * Bridge when it is created and hands it out through getBridge().
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

public class BridgeActivity extends Activity {

    private Bridge bridge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this);
    }

    public Bridge getBridge() {
        return bridge;
    }
}
