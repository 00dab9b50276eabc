package com.jalvodor.messenger.ui

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jalvodor.messenger.ui.screens.ChatScreen

/**
 * Composable destination for the chat screen.
 */
internal class ChatScreenDestination(
    private val navController: NavHostController,
    private val pendingContactName: MutableState<String?>,
    private val pendingContactPicture: MutableState<ByteArray?>,
    private val pendingIsLive: MutableState<Boolean>,
    private val pendingSessionId: MutableState<String?>
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        p1: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing publicKey argument is decoded from an empty string rather than failing here.
        val publicKey = com.jalvodor.messenger.ui.decodeKeyFromNav(backStackEntry.arguments?.getString("publicKey") ?: "")
        // The contact key is encoded again for the call route. For a shared map, the pending
        // states are set before navigating so the map destination can read them. The name is
        // encoded with Uri's rules, which the route's arguments are decoded with, so characters
        // like & or = cannot break the query and spaces stay spaces; a null name becomes empty.
        ChatScreen(
            contactPublicKey = publicKey,
            onBack = { navController.popBackStack() },
            onVideoCall = { isVideo -> navController.navigate("call/" + encodeKeyForNav(publicKey) + "/" + isVideo) },
            onOpenMap = { navController.navigate("map") },
            onSharedMapCreated = { lat, lon, name, contactName, contactPicture, isLive, sessionId ->
                val safeName = Uri.encode(name ?: "")
                pendingContactName.value = contactName
                pendingContactPicture.value = contactPicture
                pendingIsLive.value = isLive
                pendingSessionId.value = sessionId
                navController.navigate("map?lat=$lat&lon=$lon&name=$safeName")
            },
            onAIChat = { navController.navigate("aiChat") }
        )
    }
}
