package com.jalvodor.messenger.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.jalvodor.messenger.service.CallState
import com.jalvodor.messenger.ui.screens.PeersScreen
import com.jalvodor.messenger.ui.viewmodel.CallViewModel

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
  pendingContactName: MutableState<String?>,
  pendingContactPicture: MutableState<ByteArray?>,
  pendingIsLive: MutableState<Boolean>,
  pendingSessionId: MutableState<String?>,
) {
  // The graph is only rebuilt when the nav controller changes.
  val graph = remember<NavGraphBuilder.() -> Unit>(navController) {
    {
      // Onboarding
      composable("onboarding") { OnboardingRouteContent(navController) }

      // Messages
      composable("messages") { ChatsTabDestination(navController)(this, it) }

      composable("groups") { GroupsDestination(navController)(this, it) }

      composable("newMessage") { NewMessageDestination(navController)(this, it) }

      composable("peers") { PeersScreen() }

      // Routes without arguments take no defaults; navigating with extra query text will not match
      // them.
      composable("botPortal") {
        BotPortalDestination(navController)(this, it)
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
        // The label arrives already decoded by navigation. Missing gives an empty label.
        val name = backStackEntry.arguments?.getString("name") ?: ""
        with(MapScreenRoute(navController, pendingContactName, pendingContactPicture, pendingIsLive, pendingSessionId)) {
          Content(backStackEntry)
        }
      }

      composable("settings") { SettingsRouteContent(navController) }
      composable("profileLinks") { with(ProfileLinksEditorDestination(navController)) { invoke(it) } }

      composable("mapSearch") { with(MapSearchDestination(navController)) { invoke(it) } }
      composable("mapRegions") { with(MapRegionDownloadDestination(navController)) { invoke(it) } }
      composable("mapNavigation") { with(MapNavigationDestination(navController)) { invoke(it) } }
      composable("itinerary") { MapScreenDestination(navController)(this, it) }
      composable("aiChat") { AIChatScreenDestination(navController)(this, it) }

      // Individual Chat
      composable("chat/{publicKey}") { backStackEntry ->
        val publicKey = backStackEntry.arguments?.getString("publicKey") ?: return@composable
        // The pending contact states are shared with the map route, so values set on one screen
        // are seen by the other.
        ChatScreenDestination(navController, pendingContactName, pendingContactPicture, pendingIsLive, pendingSessionId)(this, backStackEntry)
      }

      // Call screens
      composable("call/{publicKey}/{isVideo}") { backStackEntry ->
        // A call still to be placed goes through CallRoute, which places it; once a call is under
        // way (placed, answered, or switched between voice and video) the switching route shows it,
        // for good, so the ended call is never placed again from here.
        val callState = hiltViewModel<CallViewModel>().callState.collectAsState()
        var underWay by rememberSaveable { mutableStateOf(callState.value != CallState.IDLE) }
        LaunchedEffect(callState.value) { if (callState.value != CallState.IDLE) underWay = true }
        if (underWay) SwitchCallRoute(this, backStackEntry, navController) else CallRoute(this, backStackEntry, navController)
      }
      // Same argument rules as the outgoing call route; a missing key draws nothing.
      composable("incomingCall/{publicKey}/{isVideo}") { backStackEntry ->
        val pk = backStackEntry.arguments?.getString("publicKey") ?: return@composable
        val vid = backStackEntry.arguments?.getString("isVideo")?.toBooleanStrictOrNull() ?: false
        IncomingCallScreen(navController = navController, publicKey = pk, isVideo = vid)
      }

      // QR Code
      composable("qrCode") { QrCodeDestination(navController)(this, it) }

      // Web Session
      composable("webSession") { WebSessionDestination(navController)(this, it) }

      // Blocked Contacts
      composable("blockedContacts") { BlockedContactsDestination(navController)(this, it) }

      // Group Chat
      composable("groupChat/{groupId}") {
        // The group chat's destination reads the groupId segment itself.
        GroupCallDestination(navController).content(this, it)
      }

      // Discover Groups
      composable("discoverGroups") { GroupChatDestination(navController)(this, it) }

      // Key Backup
      composable("keyBackup") { KeyBackupDestination(navController)(this, it) }

      // Profile Edit
      composable("profileEdit") { ProfileEditDestination(navController)(this, it) }

      // Bot Detail
      composable("botDetail/{botId}") { BotDetailDestination(navController)(this, it) }

      // Scheduled Calls
      composable("scheduledCalls") { ScheduledCallDestination(navController)(this, it) }

      // Scheduled Messages
      composable("scheduledMessages") { ScheduledMessageDestination(navController)(this, it) }

      // Group Call
      composable("groupCall/{groupId}") {
        // As with group chat, the destination reads groupId from the back stack entry.
        GroupCallDestination(navController)(this, it)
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
