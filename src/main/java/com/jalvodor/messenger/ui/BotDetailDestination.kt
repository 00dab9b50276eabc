/*
 * Shows the bot detail screen for one bot: the class is the composable lambda a navigation host
 * calls, and invoke forwards to the content extension, which reads the id and builds the back
 * action.
 */
package com.jalvodor.messenger.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import com.jalvodor.messenger.ui.screens.BotDetailScreen

@Composable
internal fun BotDetailDestination.content(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    // A missing bundle or missing "botId" key gives "", so the screen always receives a non-null
    // id.
    val botDetailId = backStackEntry.arguments?.getString("botId") ?: ""
    val goBack4: () -> Unit = remember(navController) { { navController.popBackStack() } }
    BotDetailScreen(
        botId = botDetailId,
        onBack = goBack4,
    )
}

/** Destination of the bot detail route; [content] draws it. */
internal class BotDetailDestination(
    val navController: androidx.navigation.NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) = content(scope, backStackEntry)
}
