/*
 * Waits three seconds, then restarts BLE scanning only while the mesh still runs.
 */
package com.jalvodor.messenger.network.mesh

import kotlinx.coroutines.delay

suspend fun CrossPlatformMesh.retryScanAfterFailure() {
    delay(3000)
    if (_isRunning.value) {
        startBLEScanning()
    }
}
