/*
 * Builds the activity's whole UI from MainViewModel's state flows: a launch screen until loading
 * ends, then a scaffold whose bottom bar and navigation host share one NavHostController. Effects
 * keyed on that state move the navigator to a pending route and to incoming one-to-one and group
 * calls. Another effect reports the current call route to the activity. The four pending-contact
 * holders live here, above every destination, so a contact can pass from the chat routes to the
 * map. The backup prompt dialog sits above the scaffold for as long as the view model asks for it.
 */
package com.jalvodor.messenger.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.jalvodor.messenger.R
import com.jalvodor.messenger.ui.viewmodel.MainViewModel

/** Routes on which the bottom bar is shown; any other route, or none yet, hides it. */
private val bottomBarRoutes = listOf(
    "messages", "groups", "newMessage", "peers", "botPortal", "map",
    "settings", "map?lat={lat}&lon={lon}&name={name}"
)

/**
 * The activity's content: the launch screen while [MainViewModel] loads, then the scaffold with
 * the bottom bar and the navigation graph. Source form of [OnCreateSurfaceContent] and
 * [OnCreateNavContent].
 */
@Composable
fun MainContent(activity: MainActivity) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        val navController = rememberNavController()
        val viewModel: MainViewModel = hiltViewModel()
        // Every flow is collected before the loading check, so each stays subscribed across the
        // switch from launch screen to content.
        val isLoading = viewModel.isLoading.collectAsState()
        val isOnboarded = viewModel.isOnboarded.collectAsState()
        val unreadCount = viewModel.totalUnreadCount.collectAsState()
        val connectedPeersCount = viewModel.connectedPeersCount.collectAsState()
        val incomingCallState = viewModel.incomingCallState.collectAsState()
        val incomingCall = viewModel.incomingCall.collectAsState()
        val groupCall = viewModel.groupCall.collectAsState()
        if (isLoading.value) {
            OSHILaunchScreen()
            // Leaving early means none of the effects below start until loading has finished.
            return@Surface
        }
        val pendingRoute = activity.pendingNavRoute
        // Reruns whenever the activity's pending route or the onboarding state changes.
        LaunchedEffect(pendingRoute, isOnboarded.value, isLoading.value) {
            navigateToPendingRoute(pendingRoute, activity, navController, isOnboarded, isLoading)
        }
        LaunchedEffect(incomingCallState.value, incomingCall.value) {
            routeIncomingCall(navController, incomingCall, incomingCallState)
        }
        // Keyed on the status only, so the session is checked again when its status changes, not
        // on every other update to the same session.
        LaunchedEffect(groupCall.value?.status) { routeIncomingGroupCall(navController, groupCall.value) }
        // Shared by the chat and map routes: a shared location opened from a chat hands its
        // contact over to the map through these.
        val pendingContactName = remember { mutableStateOf<String?>(null) }
        val pendingContactPicture = remember { mutableStateOf<ByteArray?>(null) }
        val pendingIsLive = remember { mutableStateOf(false) }
        val pendingSessionId = remember { mutableStateOf<String?>(null) }
        val currentEntry = navController.currentBackStackEntryAsState().value
        val currentRoute = currentEntry?.destination?.route
        // A null route (nothing on the back stack yet) is never in the list, so the bar stays
        // hidden. The map's query pattern is listed so the bar also shows when the map opens with
        // a location.
        val showBottomBar = currentRoute in bottomBarRoutes
        // The call routes' patterns end in "{isVideo}"; the entry's own flag there tells a video call.
        val callRoute = currentRoute?.replace("{isVideo}", currentEntry?.arguments?.getString("isVideo").orEmpty())
        // Restarts on each change of callRoute, such as a new isVideo argument. A route without
        // the placeholder passes through unchanged, and no route at all gives null.
        LaunchedEffect(callRoute) { trackVideoRoute(callRoute, activity) }
        val needsBackupPrompt = viewModel.needsBackupPrompt.collectAsState()
        if (needsBackupPrompt.value) {
            // Outside taps call dismissBackupPrompt. That lambda is remembered per view model, so
            // it keeps one identity across recompositions.
            AlertDialog(
                onDismissRequest = remember(viewModel) { { viewModel.dismissBackupPrompt() } },
                confirmButton = { BackupPromptButton(viewModel, navController) },
                dismissButton = {
                    DismissBackupPromptButton(viewModel) { Text(stringResource(R.string.backup_prompt_later)) }
                },
                icon = { Icon(Icons.Default.Key, contentDescription = null) },
                title = { Text(stringResource(R.string.settings_backup_keys)) },
                text = { Text(stringResource(R.string.backup_prompt_text)) },
            )
        }
        // A missing route reaches the bottom bar as an empty string. The navigation host gets the
        // scaffold padding, so its content clears the bar.
        Scaffold(
            bottomBar = {
                BottomBarContent(showBottomBar, currentRoute ?: "", navController, isOnboarded, unreadCount, connectedPeersCount)
            },
        ) { padding ->
            MainActivityNavHostContent(
                padding, navController, showBottomBar, isOnboarded,
                pendingContactName, pendingContactPicture, pendingIsLive, pendingSessionId,
            )
        }
    }
}
