/*
 * Sends the user to a group's call screen when that group's call is ringing and someone other than
 * the user started it.
 */
package com.jalvodor.messenger.ui

import androidx.navigation.NavHostController
import com.jalvodor.messenger.service.GroupCallSession
import com.jalvodor.messenger.service.GroupCallStatus

/**
 * Route the user to the group call screen when someone else's group call rings here, unless a
 * group call screen is already open.
 */
fun routeIncomingGroupCall(navController: NavHostController, session: GroupCallSession?) {
    if (session == null || session.status != GroupCallStatus.RINGING || session.initiatorKey == session.myPublicKey) return
    // A route starting with "groupCall/" means a group call screen is already showing, so no
    // second one is pushed.
    if (navController.currentDestination?.route?.startsWith("groupCall/") == true) return
    navController.navigate("groupCall/${session.groupId}")
}
