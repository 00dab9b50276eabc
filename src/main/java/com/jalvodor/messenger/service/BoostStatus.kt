/*
 * Represents the server boost connection as idle, boosting, reconnecting, or an error with a
 * message.
 */
package com.jalvodor.messenger.service

/**
 * Server boost connection status
 */
sealed class BoostStatus {
    object Idle : BoostStatus()
    object Boosting : BoostStatus()
    data class Error(val message: String) : BoostStatus()
    object Reconnecting : BoostStatus()
}
