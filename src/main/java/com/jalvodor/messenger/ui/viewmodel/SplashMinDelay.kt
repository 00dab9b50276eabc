package com.jalvodor.messenger.ui.viewmodel

import kotlinx.coroutines.delay

/** Enforce a minimum splash display duration. */
suspend fun splashMinDelay() {
    // Suspends for 1.5 seconds; cancelling the calling coroutine ends it early.
    delay(1_500L)
}
