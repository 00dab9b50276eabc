/*
 * Shows onboarding, and on completion opens messages.
 */
package com.jalvodor.messenger.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.jalvodor.messenger.ui.screens.OnboardingScreen

@Composable
fun OnboardingRouteContent(navController: NavHostController) {
    // The inclusive pop removes the onboarding entry itself, so back from messages cannot return
    // to it.
    val onComplete = remember(navController) { { navController.navigate("messages") { popUpTo("onboarding") { inclusive = true } } } }
    OnboardingScreen(onComplete)
}
