package com.jalvodor.messenger.ui

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import kotlinx.coroutines.delay

/**
 * Fires once when onboarding completes and a notification-tap deep link is waiting.
 */
suspend fun navigateToPendingRoute(
    pendingRoute: String?,
    activity: MainActivity,
    navController: NavHostController,
    isOnboarded: State<Boolean>,
    isLoading: State<Boolean>,
) {
    // A non-null route waits here until onboarding is done and loading has finished; a later call
    // delivers it.
    if (pendingRoute == null || !isOnboarded.value || isLoading.value) return
    // Wait briefly before navigating to the pending route.
    delay(300)
    // The pending route is cleared before navigating so a recomposition cannot fire the same route
    // twice.
    activity.pendingNavRoute = null
    navController.navigate(pendingRoute) { launchSingleTop = true }
}
