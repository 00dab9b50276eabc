/*
 * Adapts the navigation controller into the bot portal screen's callbacks, each building a route
 * from a fixed prefix and, where one is given, an id.
 */
package com.jalvodor.messenger.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalvodor.messenger.ui.screens.BotPortalScreen

/**
 * Wiring for the bot-portal destination. The captured [navController] feeds three
 * navigation callbacks: one to open a specific bot's detail page, one to open a
 * group conversation, and one that navigates to the groups list.
 */
class BotPortalDestination(private val navController: NavHostController) {

    /** Renders the bot portal. */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Remembering each lambda keyed on navController keeps the same instances across
        // recompositions; back pushes a groups entry rather than popping, which leaves the portal
        // beneath it on the stack.
        BotPortalScreen(
            onOpenBot = remember(navController) { { botId -> navController.navigate("botDetail/$botId") } },
            onOpenGroup = remember(navController) { { groupId -> navController.navigate("groupChat/$groupId") } },
            onBack = remember(navController) { { navController.navigate("groups") } },
        )
    }
}
