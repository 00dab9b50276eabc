package com.jalvodor.messenger.ui

/** Keeps the activity informed about whether the current route is a video call screen
 *  so PiP can be entered when the app is backgrounded mid-video-call. */
suspend fun trackVideoRoute(currentRoute: String?, activity: MainActivity) {
    // It relies on both call routes ending in the isVideoCall flag, so "/true" marks video, as in
    // "incomingCall/<key>/true".
    activity.isOnVideoCall = currentRoute != null &&
        ((currentRoute.startsWith("call/") && currentRoute.endsWith("/true")) ||
         (currentRoute.startsWith("incomingCall/") && currentRoute.endsWith("/true")))
}
