/*
 * Suspending entry point that hands a mesh cross-platform message straight to
 * handleCrossPlatformMessage.
 */
package com.jalvodor.messenger.service

import com.jalvodor.messenger.network.mesh.CrossPlatformMessage

internal suspend fun EnhancedCallManager.handleCrossPlatformMessageAsync(message: CrossPlatformMessage) = handleCrossPlatformMessage(message)
