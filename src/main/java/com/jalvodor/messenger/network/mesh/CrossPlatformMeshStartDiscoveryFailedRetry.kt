/*
 * Waits three seconds, then restarts NSD discovery only while the mesh still runs.
 */
package com.jalvodor.messenger.network.mesh

import kotlinx.coroutines.delay

suspend fun CrossPlatformMesh.retryDiscoveryAfterFailure() {
    delay(3000)
    if (_isRunning.value) {
        startNSDDiscovery()
    }
}
