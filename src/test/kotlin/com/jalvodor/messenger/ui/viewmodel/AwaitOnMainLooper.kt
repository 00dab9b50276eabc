/*
 * Polls a condition while draining Robolectric's main looper, for view model tests whose results
 * are posted there.
 */
package com.jalvodor.messenger.ui.viewmodel

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * Runs what view models posted to the main looper until [condition] holds, while mesh and relay
 * work goes on in the background; fails after five seconds.
 */
fun awaitOnMainLooper(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5000
    while (true) {
        // idle() runs every task that is due on the main looper before the condition is checked.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // The deadline is checked only after the condition, so a condition that becomes true on
        // the last pass still succeeds.
        assertTrue("timed out", System.currentTimeMillis() < deadline)
        Thread.sleep(20)
    }
}
