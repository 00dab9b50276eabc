/*
 * Registers a public key's push token with the push service, and only logs any failure, including
 * a null token failing its non-null assertion.
 */
package com.jalvodor.messenger.ui.viewmodel

import android.util.Log

import com.jalvodor.messenger.service.FCMService

suspend fun registerPushToken(pk: String, fcmToken: String?) {
    try {
        FCMService.registerTokenWithPushService(pk, fcmToken!!)
        Log.d("MainViewModel", "✅ FCM token registered after identity setup")
    } catch (e: Exception) {
        Log.w("MainViewModel", "FCM push service registration failed: ${e.message}")
    }
}
