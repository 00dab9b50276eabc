/*
 * Clears a true copied flag after two seconds; a false flag stays unchanged.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun resetShowCopied(showCopied: MutableState<Boolean>) {
    if (showCopied.value) {
        // If the calling coroutine is cancelled here, the flag remains true.
        delay(2000)
        showCopied.value = false
    }
}
