/*
 * Connects the new-message screen to navigation so that leaving it or picking a peer leaves the
 * message list at the top of the stack or just under it.
 */
package com.jalvodor.messenger.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalvodor.messenger.ui.screens.NewMessageScreen

/**
 * Wiring for the new-direct-message destination.
 *
 * Back navigates to the message list; choosing a peer opens its chat, popping the stack
 * up to the message list first.
 */
class NewMessageDestination(private val navController: NavHostController) {

    /** Renders the new-direct-message screen. */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A non-inclusive pop down to messages; it returns false when no messages entry exists,
        // and a messages entry is pushed instead.
        NewMessageScreen(
            onBack = remember(navController) { { if (!navController.popBackStack("messages", false)) navController.navigate("messages") } },
            onOpenPeer = remember(navController) {
                { publicKey ->
                    navController.navigate("chat/${encodeKeyForNav(publicKey)}") {
                        // Clears the entries above messages, this screen included, so back from
                        // the chat lands on the list.
                        popUpTo("messages")
                    }
                }
            },
        )
    }
}
