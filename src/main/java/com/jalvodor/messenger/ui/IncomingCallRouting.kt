package com.jalvodor.messenger.ui

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.jalvodor.messenger.service.CallState
import com.jalvodor.messenger.service.CurrentCall

/**
 * Route the user to the incoming call screen automatically whenever a call
 * is ringing and the user isn't already in a call/incoming-call screen.
 */
suspend fun routeIncomingCall(
    navController: NavHostController,
    incomingCall: State<CurrentCall?>,
    callState: State<CallState?>,
) {
    val call = incomingCall.value
    // Only ringing calls that come in are routed; outgoing calls and calls with no record are
    // ignored.
    if (callState.value != CallState.RINGING || call == null || call.isOutgoing) return

    val encodedKey = encodeKeyForNav(call.peerPublicKey)
    val destination = "incomingCall/$encodedKey/${call.isVideoCall}"
    val route = navController.currentDestination?.route
    // Skipping navigation while already on a call screen stops the same screen being pushed twice.
    if (route?.startsWith("call/") == true || route?.startsWith("incomingCall/") == true) return

    navController.navigate(destination)
}
