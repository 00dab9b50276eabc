/*
 * Draws the bottom navigation bar from one fixed list of tabs, badging the chats and peers tabs
 * with counts and reporting taps as route strings. Selection is worked out from the route the
 * caller passes in, so the bar holds no navigation state of its own. Its only state is a label
 * size shared by all tabs, which shrinks until every label fits on one line.
 */
package com.jalvodor.messenger.ui

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddComment
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.WifiTethering
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import com.jalvodor.messenger.R

/** One tab of the bottom bar: its route and what it shows. */
private class BottomNavItem(val route: String, @StringRes val label: Int, val icon: ImageVector)

/**
 * Tabs appear left to right in this order. Each route here is also in MainContent's
 * bottomBarRoutes, which decides whether the bar is shown at all.
 */
private val bottomNavItems = listOf(
    BottomNavItem("messages", R.string.bottom_nav_chats, Icons.Default.Chat),
    BottomNavItem("groups", R.string.bottom_nav_groups, Icons.Default.Group),
    BottomNavItem("newMessage", R.string.bottom_nav_new, Icons.Default.AddComment),
    BottomNavItem("peers", R.string.bottom_nav_peers, Icons.Default.WifiTethering),
    BottomNavItem("botPortal", R.string.bottom_nav_bots, Icons.Default.SmartToy),
    BottomNavItem("map", R.string.bottom_nav_map, Icons.Default.Map),
    BottomNavItem("settings", R.string.bottom_nav_settings, Icons.Default.Settings),
)

/**
 * The app's bottom bar. [unread] badges the chats tab and [peers] the peers tab; a tab is selected
 * when [selectedRoute] is its route (the map also under its query form) and a tap hands its route
 * to [onNavigate].
 */
@Composable
fun OSHIBottomNavigation(selectedRoute: String, unread: Int, peers: Int, onNavigate: (String) -> Unit) {
    // The labels stay on one line and shrink together until each fits its tab whole.
    val labelStyle = MaterialTheme.typography.labelMedium
    /**
     * One size for all tabs, remembered per label style: a new style restarts from its own font
     * size, and otherwise the size only ever goes down.
     */
    var labelSize by remember(labelStyle) { mutableStateOf(labelStyle.fontSize) }
    NavigationBar {
        // Any overflowing label multiplies the shared size by 0.9, and the new size recomposes
        // every label. For example, 12 sp becomes 10.8 sp, then 9.72 sp, until no tab overflows.
        bottomNavItems.forEach { item ->
            val badge = when (item.route) {
                "messages" -> unread
                "peers" -> peers
                else -> 0
            }
            // Because the prefix test includes the "?", the map tab stays selected for
            // "map?lat={lat}&lon={lon}&name={name}". A route that merely begins with a tab's name
            // selects nothing.
            NavigationBarItem(
                selected = selectedRoute == item.route || selectedRoute.startsWith(item.route + "?"),
                onClick = { onNavigate(item.route) },
                icon = {
                    if (badge > 0) {
                        // Counts above 99 show as "99+", so 150 unread reads "99+". A zero count
                        // draws the bare icon below.
                        BadgedBox(badge = { Badge { Text(if (badge > 99) "99+" else badge.toString()) } }) {
                            Icon(item.icon, contentDescription = null)
                        }
                    } else {
                        Icon(item.icon, contentDescription = null)
                    }
                },
                label = {
                    Text(
                        stringResource(item.label), fontSize = labelSize, maxLines = 1, softWrap = false,
                        onTextLayout = { if (it.hasVisualOverflow) labelSize *= 0.9f }
                    )
                },
            )
        }
    }
}
