/*
 * Relays connectivity events to the call manager. A newly available network launches a transport
 * reconnect on the manager's scope. A lost network sets the shared quality flow to RECONNECTING
 * directly. Capability changes trigger a re-evaluation only while a call is in progress.
 */
package com.jalvodor.messenger.service

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import com.jalvodor.messenger.service.audio.NetworkQuality
import kotlinx.coroutines.launch

/**
 * Network callback that handles mid-call network transitions.
 */
class NetworkMonitorCallback(
    private val manager: EnhancedCallManager
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        Log.d("EnhancedCallManager", "Network available — reconnecting call transport")
        manager.scope.launch { manager.onNetworkChangedAvailable() }
    }

    override fun onLost(network: Network) {
        Log.w("EnhancedCallManager", "Network lost during call — marking RECONNECTING")
        manager._connectionQuality.value = NetworkQuality.RECONNECTING
    }

    override fun onCapabilitiesChanged(
        network: Network,
        capabilities: NetworkCapabilities
    ) {
        // Any state other than IN_CALL, including CONNECTING, ignores capability changes here.
        if (manager._callState.value == CallState.IN_CALL) {
            manager.scope.launch { manager.onNetworkCapabilitiesChanged() }
        }
    }
}
