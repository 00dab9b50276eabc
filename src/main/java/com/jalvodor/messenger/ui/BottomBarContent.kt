/*
 * Hides the bottom navigation until onboarding is finished and the bar is enabled, then passes the
 * route, unread and peer counts and a navigate callback to OSHIBottomNavigation.
 */
package com.jalvodor.messenger.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

@Composable
fun BottomBarContent(showBottomBar: Boolean, currentRoute: String, navController: NavHostController, isOnboarded: State<Boolean>, unreadCount: State<Int>, peersCount: State<Int>) {
    // Returning here also skips reading the count states, so a hidden bar does not recompose when
    // they change.
    if (!isOnboarded.value || !showBottomBar) { return }
    val selectedRoute = currentRoute
    val unread = unreadCount.value
    val peers = peersCount.value
    // Each tab switch pops back to the graph's start destination and saves the popped entries'
    // state. It avoids a duplicate copy on top and restores the tab's saved state when reselected.
    val onNavigate = remember(navController) { { route: String -> navController.navigate(route) { popUpTo(navController.graph.findStartDestination().id) { saveState = true }; launchSingleTop = true; restoreState = true } } }
    OSHIBottomNavigation(selectedRoute, unread, peers, onNavigate)
}
