/*
 * Shows the group discovery screen. Back pops the stack, and a created group opens its chat after
 * the stack is trimmed down to the groups route.
 */
package com.jalvodor.messenger.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import com.jalvodor.messenger.ui.screens.DiscoverGroupsScreen

@Composable
internal fun GroupChatDestination.content(scope: AnimatedContentScope, @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry) {
    val goBackFromGroupChat: () -> Unit = remember(navController) { { navController.popBackStack() } }
    val onGroupChatSelected = remember(navController) {
        { groupId: String ->
            navController.navigate("groupChat/$groupId") {
                // popUpTo without inclusive keeps "groups" and removes the entries above it. From
                // a stack of groups, discovery, navigating for group 7 leaves groups, groupChat/7,
                // and back then returns to groups.
                popUpTo("groups")
            }
        }
    }
    DiscoverGroupsScreen(
        onBack = goBackFromGroupChat,
        onGroupCreated = onGroupChatSelected,
    )
}

/** Destination of the group discovery route; [content] draws it. */
internal class GroupChatDestination(
    val navController: androidx.navigation.NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) = content(scope, backStackEntry)
}
