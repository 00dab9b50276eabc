/*
 * Builds screens for the group call route from one navigation controller. invoke reads "groupId"
 * and shows the call screen with a back action that pops the stack. content reads the same
 * argument and shows the group chat screen, with each of its actions wired to a navigation call.
 * Callbacks are remembered per controller, and also per group id where the route embeds it.
 */
package com.jalvodor.messenger.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalvodor.messenger.ui.screens.GroupCallScreen
import com.jalvodor.messenger.ui.screens.GroupChatScreen

/**
 * Wiring for the group-call destination.
 *
 * Reads the group id from [NavBackStackEntry.arguments] (empty when missing) and passes a
 * back callback that pops the navigation stack.
 */
class GroupCallDestination(private val navController: NavHostController) {

    /** Extracts the group id argument and shows the call screen for it. */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        GroupCallScreen(
            groupId = backStackEntry.arguments?.getString("groupId").orEmpty(),
            onBack = remember(navController) { { navController.popBackStack() } },
        )
    }

    @Composable
    internal fun content(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val groupCallGroupId = backStackEntry.arguments?.getString("groupId") ?: ""
        val goBackFromGroupCall: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // Remembered with no keys, so the same no-op instance is passed to onStartCall on every
        // recomposition.
        val onGroupCallLeave = remember { {} }
        // Keyed on the id as well because the route embeds it: for id "g1" this navigates to
        // "groupCall/g1".
        val onGroupCallEnd = remember(navController, groupCallGroupId) {
            {
                navController.navigate("groupCall/$groupCallGroupId")
            }
        }
        // The key goes through encodeKeyForNav before it is placed in the "chat/" route.
        val onGroupCallChat = remember(navController) {
            { pk: String ->
                navController.navigate("chat/${encodeKeyForNav(pk)}")
            }
        }
        val onGroupCallMap = remember(navController) {
            {
                navController.navigate("map")
            }
        }
        val onGroupCallAi = remember(navController) {
            {
                navController.navigate("aiChat")
            }
        }
        GroupChatScreen(
            groupId = groupCallGroupId,
            onBack = goBackFromGroupCall,
            onStartCall = onGroupCallLeave,
            onStartGroupCall = onGroupCallEnd,
            onNavigateToChat = onGroupCallChat,
            onNavigateToMap = onGroupCallMap,
            onNavigateToAi = onGroupCallAi,
        )
    }
}
