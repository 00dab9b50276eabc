/*
 * Models a web connection as disconnected, connecting, connected with its session, or failed with
 * an error message.
 */
package com.jalvodor.messenger.network.web

/**
 * Connection state for web browser connections.
 */
sealed class WebConnectionState {
    object Disconnected : WebConnectionState()
    object Connecting : WebConnectionState()
    data class Connected(val session: WebSession) : WebConnectionState()
    data class Error(val message: String) : WebConnectionState()
}
