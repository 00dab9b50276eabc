/*
 * Hosts the chats tab as a navigation destination, turning each screen callback into a navigate
 * call on the shared controller; the scope and back-stack entry passed in go unused.
 */
package com.jalvodor.messenger.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalvodor.messenger.ui.screens.ChatsTabScreen

internal class ChatsTabDestination(
    private val navController: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        ChatsTabScreen(
            onChatClick = remember(navController) { { pubKey: String -> navController.navigate("chat/${encodeKeyForNav(pubKey)}") } },
            onGroupClick = remember(navController) { { groupId: String -> navController.navigate("groupChat/$groupId") } },
            onNewMessage = remember(navController) { { navController.navigate("newMessage") } },
            onSettingsClick = remember(navController) { { navController.navigate("settings") } },
            onQrCode = remember(navController) { { navController.navigate("qrCode") } },
            onDiscoverGroups = remember(navController) { { navController.navigate("discoverGroups") } },
            onAcceptContact = remember(navController) { { pubKey: String -> navController.navigate("chat/${encodeKeyForNav(pubKey)}") } }
        )
    }
}
