/*
 * Listens for Wi-Fi Direct system broadcasts and only logs them. For a state change it reads the
 * Wi-Fi state extra and logs whether peer-to-peer is enabled. The peers, connection and
 * this-device actions each log one fixed line. No state is kept and nothing is passed on.
 */
package com.jalvodor.messenger.network.mesh

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.p2p.WifiP2pManager
import android.util.Log

class WifiDirectReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any action not listed matches no branch, so it is ignored.
        when (intent.action) {
            WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                // The -1 default means a missing extra counts as not enabled.
                val enabled = intent.getIntExtra(
                    WifiP2pManager.EXTRA_WIFI_STATE, -1
                ) == WifiP2pManager.WIFI_P2P_STATE_ENABLED
                Log.d(TAG, "WiFi P2P state changed: enabled=$enabled")
            }
            WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> {
                Log.d(TAG, "WiFi P2P peers changed")
            }
            WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                Log.d(TAG, "WiFi P2P connection changed")
            }
            WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION -> {
                Log.d(TAG, "This device WiFi P2P info changed")
            }
        }
    }

    companion object {
        private const val TAG = "WifiDirectReceiver"
    }
}
