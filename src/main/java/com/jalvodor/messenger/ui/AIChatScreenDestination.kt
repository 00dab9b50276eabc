/*
 * Renders the AI chat destination as an object the navigation host invokes with its animation
 * scope and back stack entry, neither of which is read.
 */
package com.jalvodor.messenger.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jalvodor.messenger.ui.screens.AIChatScreen

/**
 * Composable destination for the AI chat screen.
 */
internal class AIChatScreenDestination(
    private val navController: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        p1: AnimatedContentScope,
        p2: NavBackStackEntry
    ) {
        // Back pops one entry, returning to the screen that opened the chat.
        AIChatScreen(
            onBack = { navController.popBackStack() }
        )
    }
}
