/*
 * Gives the states a one-to-one call passes through, with IDLE first and ENDED last.
 */
package com.jalvodor.messenger.service

/**
 * Phase of the current one-to-one call, from idle through ringing and connecting to the call
 * itself and its end.
 */
enum class CallState {
    IDLE,
    RINGING,
    CONNECTING,
    IN_CALL,
    ENDED
}
