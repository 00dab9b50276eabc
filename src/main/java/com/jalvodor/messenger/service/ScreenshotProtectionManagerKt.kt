/*
 * Sets or clears FLAG_SECURE directly on the receiver activity's window, without consulting or
 * updating ScreenshotProtectionManager's stored switch or its registered activities.
 */
@file:JvmName("ScreenshotProtectionManagerKt")

package com.jalvodor.messenger.service

import android.app.Activity
import android.view.WindowManager

/**
 * Extension function for easy screenshot protection in Activities
 */
fun Activity.applyScreenshotProtection(enable: Boolean) {
    if (enable) {
        @Suppress("DEPRECATION")
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
    } else {
        @Suppress("DEPRECATION")
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
