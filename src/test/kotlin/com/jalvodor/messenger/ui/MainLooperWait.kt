/*
 * Test helper that polls a value while draining Robolectric's main looper, throwing
 * IllegalStateException from check once the deadline passes.
 */
package com.jalvodor.messenger.ui

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper (where viewModelScope resumes) until [read] gives a value, for at most
 * [timeoutMs].
 */
internal fun <T : Any> awaitOnMain(timeoutMs: Long = 5000, read: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        read()?.let { return it }
        // The deadline is checked only after a read, so a value that turns up at the deadline is
        // still returned.
        check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
        Thread.sleep(20)
    }
}
