/*
 * Shows QRCodeScreen for its navigation route and returns to the previous destination when the
 * screen's back action fires.
 */
package com.jalvodor.messenger.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalvodor.messenger.ui.screens.QRCodeScreen

internal class QrCodeDestination(
    private val navController: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Remembering keyed on navController hands the screen one stable lambda across
        // recompositions.
        QRCodeScreen(onBack = remember(navController) { { navController.popBackStack() } })
    }
}
