/*
 * Builds the settings screen's navigation callbacks from one NavHostController. Each screen action
 * becomes a lambda that navigates by route name, and back pops the stack. SettingsScreen takes
 * these thirteen lambdas by position, so their order here must match its parameter order.
 */
package com.jalvodor.messenger.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.jalvodor.messenger.ui.screens.SettingsScreen

@Composable
fun SettingsRouteContent(navController: NavHostController) {
    // Every callback is remembered against navController, so SettingsScreen gets the same lambdas
    // across recompositions and new ones only when the controller changes.
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    val onQrCode = remember(navController) { { navController.navigate("qrCode") } }
    val onWebSession = remember(navController) { { navController.navigate("webSession") } }
    val onBlockedContacts = remember(navController) { { navController.navigate("blockedContacts") } }
    val onGroups = remember(navController) { { navController.navigate("groups") } }
    val onKeyBackup = remember(navController) { { navController.navigate("keyBackup") } }
    val onScheduledCalls = remember(navController) { { navController.navigate("scheduledCalls") } }
    val onScheduledMessages = remember(navController) { { navController.navigate("scheduledMessages") } }
    val onPeers = remember(navController) { { navController.navigate("peers") } }
    val onBotPortal = remember(navController) { { navController.navigate("botPortal") } }
    val onProfileLinks = remember(navController) { { navController.navigate("profileLinks") } }
    val onProfileEdit = remember(navController) { { navController.navigate("profileEdit") } }
    // Reset is the only action with pop options; the other routes are pushed on top of settings
    // and left with back.
    val onReset = remember(navController) { { navController.navigate("onboarding") { popUpTo(0) { inclusive = true } } } }
    SettingsScreen(onBack, onQrCode, onWebSession, onBlockedContacts, onGroups, onKeyBackup, onScheduledCalls, onScheduledMessages, onPeers, onBotPortal, onProfileLinks, onProfileEdit, onReset)
}
