package com.jalvodor.messenger.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

/**
 * Scaffold content of the main activity: the app's navigation host with
 * all of its routes. The bottom inset is only applied while the bottom
 * bar is shown.
 */
@Composable
internal fun MainActivityNavHostContent(
  padding: PaddingValues,
  navController: NavHostController,
  showBottomBar: Boolean,
  isOnboarded: State<Boolean>,
  pendingContactName: MutableState<String>,
  pendingContactPicture: MutableState<ByteArray?>,
  pendingIsLive: MutableState<Boolean>,
  pendingSessionId: MutableState<String?>,
) {
  // The graph is only rebuilt when the nav controller changes.
  val graph = remember<NavGraphBuilder.() -> Unit>(navController) {
    {
      // Onboarding
      composable("onboarding") { OnboardingScreen(navController) }

      // Messages
      composable("messages") { MessagesScreen(navController) }

      composable("groups") { GroupsScreen(navController) }

      composable("newMessage") { NewMessageScreen(navController) }

      composable("peers") { PeersScreen() }

      // Routes without arguments take no defaults; navigating with extra query text will not match
      // them.
      composable("botPortal") {
        BotPortalScreen(navController)
      }

      composable(
        route = "map?lat={lat}&lon={lon}&name={name}",
        arguments = listOf(
          navArgument("lat") { type = NavType.StringType; defaultValue = "" },
          navArgument("lon") { type = NavType.StringType; defaultValue = "" },
          navArgument("name") { type = NavType.StringType; defaultValue = "" },
        ),
      ) { backStackEntry ->
        val lat = backStackEntry.arguments?.getString("lat")
          ?.toDoubleOrNull()
          ?.takeIf { it.isFinite() }
        // Coordinates that are missing, unparseable, NaN or infinite become null, so the map opens
        // without a deep-link target rather than at a bogus point.
        val lon = backStackEntry.arguments?.getString("lon")
          ?.toDoubleOrNull()
          ?.takeIf { it.isFinite() }
        // The label is percent-decoded here; a malformed escape makes URLDecoder throw, so callers
        // must encode it. Missing gives an empty label.
        val name = backStackEntry.arguments?.getString("name")
          ?.let { java.net.URLDecoder.decode(it, "UTF-8") } ?: ""
        MapScreen(
          navController = navController,
          pendingName = pendingContactName,
          pendingPicture = pendingContactPicture,
          pendingIsLive = pendingIsLive,
          pendingSessionId = pendingSessionId,
          deepLinkLat = lat,
          deepLinkLon = lon,
          deepLinkLabel = name,
        )
      }

      composable("settings") { SettingsScreen(navController) }
      composable("profileLinks") { ProfileLinksScreen(navController) }

      composable("mapSearch") { MapSearchScreen(navController) }
      composable("mapRegions") { MapRegionsScreen(navController) }
      composable("mapNavigation") { MapNavigationScreen(navController) }
      composable("itinerary") { ItineraryScreen(navController) }
      composable("aiChat") { AiChatScreen(navController) }

      // Individual Chat
      composable("chat/{publicKey}") { backStackEntry ->
        val publicKey = backStackEntry.arguments?.getString("publicKey") ?: return@composable
        // The pending contact states are shared with the map route, so values set on one screen
        // are seen by the other.
        ChatScreen(
          navController = navController,
          publicKey = publicKey,
          pendingName = pendingContactName,
          pendingPicture = pendingContactPicture,
          pendingIsLive = pendingIsLive,
          pendingSessionId = pendingSessionId,
        )
      }

      // Call screens
      composable("call/{publicKey}/{isVideo}") { backStackEntry ->
        val pk = backStackEntry.arguments?.getString("publicKey") ?: return@composable
        // Only the exact strings "true" or "false" (case-insensitive) parse; anything else, or a
        // missing segment, starts an audio call.
        val vid = backStackEntry.arguments?.getString("isVideo")?.toBooleanStrictOrNull() ?: false
        CallScreen(navController = navController, publicKey = pk, isVideo = vid)
      }
      // Same argument rules as the outgoing call route; a missing key draws nothing.
      composable("incomingCall/{publicKey}/{isVideo}") { backStackEntry ->
        val pk = backStackEntry.arguments?.getString("publicKey") ?: return@composable
        val vid = backStackEntry.arguments?.getString("isVideo")?.toBooleanStrictOrNull() ?: false
        IncomingCallScreen(navController = navController, publicKey = pk, isVideo = vid)
      }

      // QR Code
      composable("qrCode") { QrCodeScreen(navController) }

      // Web Session
      composable("webSession") { WebSessionScreen(navController) }

      // Blocked Contacts
      composable("blockedContacts") { BlockedContactsScreen(navController) }

      // Group Chat
      composable("groupChat/{groupId}") {
        // The groupId segment is not read here; the screen gets only the nav controller.
        GroupChatScreen(navController)
      }

      // Discover Groups
      composable("discoverGroups") { DiscoverGroupsScreen(navController) }

      // Key Backup
      composable("keyBackup") { KeyBackupScreen(navController) }

      // Profile Edit
      composable("profileEdit") { ProfileEditScreen(navController) }

      // Bot Detail
      composable("botDetail/{botId}") { BotDetailScreen(navController) }

      // Scheduled Calls
      composable("scheduledCalls") { ScheduledCallsScreen(navController) }

      // Scheduled Messages
      composable("scheduledMessages") { ScheduledMessagesScreen(navController) }

      // Group Call
      composable("groupCall/{groupId}") {
        // As with group chat, groupId stays in the back stack entry and is not passed in.
        GroupCallScreen(navController)
      }
    }
  }
  // The start destination is read from isOnboarded on each recomposition, so a change there swaps
  // the start route of the graph.
  NavHost(
    navController = navController,
    startDestination = if (isOnboarded.value) "messages" else "onboarding",
    modifier = Modifier.padding(
      top = padding.calculateTopPadding(),
      bottom = if (showBottomBar) padding.calculateBottomPadding() else 0.dp,
    ),
    builder = graph,
  )
}
