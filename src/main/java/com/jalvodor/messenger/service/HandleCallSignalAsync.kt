/*
 * Suspending entry point that hands a call signal straight to handleCallSignal.
 */
package com.jalvodor.messenger.service

import com.jalvodor.messenger.network.vps.CallSignal

internal suspend fun EnhancedCallManager.handleCallSignalAsync(signal: CallSignal) = handleCallSignal(signal)
