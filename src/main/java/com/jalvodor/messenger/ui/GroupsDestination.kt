/*
 * Adapts the navigation controller into the groups screen's four callbacks, turning each user
 * action into either a route push or a stack pop.
 */
package com.jalvodor.messenger.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalvodor.messenger.ui.screens.GroupsScreen

/**
 * Wiring for the groups-list destination.
 *
 * Forwards four callbacks into [GroupsScreen]: opening a group navigates to its chat, the
 * discover action navigates to the discover screen, back pops the stack, and a public key
 * opens the direct chat for that key.
 */
class GroupsDestination(private val navController: NavHostController) {

    /** Renders the groups screen. */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Callbacks are remembered per navController, so recompositions reuse them; only the
        // public key passes through encodeKeyForNav before joining its route, while group ids are
        // appended as they are, and popBackStack's Boolean result is ignored.
        GroupsScreen(
            onOpenGroup = remember(navController) { { groupId -> navController.navigate("groupChat/$groupId") } },
            onOpenDiscover = remember(navController) { { navController.navigate("discoverGroups") } },
            onBack = remember(navController) { { navController.popBackStack() } },
            onOpenDirectChat = remember(navController) {
                { publicKey ->
                    navController.navigate("chat/${encodeKeyForNav(publicKey)}")
                }
            },
        )
    }
}
