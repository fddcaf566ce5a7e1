/*
 * Hosts the Capacitor bridge and registers the NivoAndroidSession plugin before the bridge starts.
 */
package com.ellavia.nivo;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registered before super.onCreate so the bridge knows the plugin when it loads.
    registerPlugin(NivoAndroidSession.class);
    super.onCreate(savedInstanceState);
  }
}
