/*
 * Receives the result of a BLE advertising start request and only logs it: success at debug level,
 * or failure with the platform's error code at error level.
 */
package com.jalvodor.messenger.network.mesh

import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseSettings
import android.util.Log

private const val TAG = "CrossPlatformMesh"

class CrossPlatformMeshAdvertiseCallback internal constructor() : AdvertiseCallback() {
    override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
        Log.d(TAG, "✅ BLE advertising success")
    }
    
    override fun onStartFailure(errorCode: Int) {
        Log.e(TAG, "❌ BLE advertising failed: $errorCode")
    }
}
